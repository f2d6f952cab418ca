/*
 * Shows a full-width, bottom-aligned dialog holding a preference screen with a recording checkbox
 * and a sound-optimization checkbox. The checkboxes save straight to the default shared
 * preferences as the user toggles them. confirmClick then reads those saved values and applies
 * them to the loopback recorder and the audio parameters. cancelClick writes back the values
 * captured when the dialog opened. The fragment listens for headset and Bluetooth broadcasts and
 * disables sound optimization while any headset is connected; confirmClick reads that state
 * through getEnable.
 */
package com.miui.audiomonitor.voiprecord.voipAssistant;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.ThreadUtil;
import com.miui.audiomonitor.analytics.MQSUtils;
import com.miui.audiomonitor.utils.Constants;
import com.miui.audiomonitor.utils.HeadsetUtil;
import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;
import com.miui.audiomonitor.voiprecord.datacapture.AudioMonitorManagerVoip;
import com.miui.audiomonitor.voiprecord.utils.CloudControlUtil;

import miuix.appcompat.app.AppCompatActivity;
import miuix.preference.PreferenceFragment;

public class VoipDialogActivity extends AppCompatActivity {

    private Context mContext;
    private boolean mOpenVoiceOpti;
    private boolean mOpenRecording;

    /**
     * Set in onCreate, either as a new fragment or as the one the fragment manager restored; both
     * click handlers read preference keys and headset state through it.
     */
    private VoipDialogFragment mVoipFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_dialog_acitivty);

        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();

        // Full width with bottom gravity makes the window sit like a bottom sheet instead of a
        // centred dialog.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;

        window.setAttributes(lp);
        if (savedInstanceState == null) {
            mVoipFragment = getFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.testFragment, mVoipFragment).commit();
        } else {
            // Restored activity: reuse the fragment recreated by the fragment manager
            mVoipFragment = (VoipDialogFragment) getSupportFragmentManager().findFragmentById(R.id.testFragment);
        }
        // Holds the activity only weakly, so the cloud-control helper can reach it without keeping
        // a finished activity in memory.
        CloudControlUtil.setVoipDialogActivityWeakReference(this);

        mContext = getApplicationContext();
        // Snapshot of both preferences before the user toggles anything. cancelClick writes these
        // back, so they must be read before any checkbox change; a recreated activity takes the
        // snapshot from its saved state.
        mOpenVoiceOpti = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mVoipFragment.KEY_SOUND_OPTI, false);
        mOpenRecording = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mVoipFragment.KEY_RECORDER, false);
        if (savedInstanceState != null) {
            mOpenVoiceOpti = savedInstanceState.getBoolean(mVoipFragment.KEY_SOUND_OPTI);
            mOpenRecording = savedInstanceState.getBoolean(mVoipFragment.KEY_RECORDER);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the opening snapshot across recreation, so a cancel after rotation restores the
        // values from before any toggle, not the values from the moment of recreation.
        outState.putBoolean(mVoipFragment.KEY_SOUND_OPTI, mOpenVoiceOpti);
        outState.putBoolean(mVoipFragment.KEY_RECORDER, mOpenRecording);
    }

    /**
     * Protected factory so a subclass can supply its own fragment; it is only called when there is
     * no saved state.
     */
    protected VoipDialogFragment getFragment() {
        return new VoipDialogFragment();
    }

    public void confirmClick(View view) {
        // These values already include any toggles, because the checkboxes save themselves when
        // clicked.
        boolean mCurrOpenVoiceOpti = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mVoipFragment.KEY_SOUND_OPTI, false);
        boolean mCurrRecording = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mVoipFragment.KEY_RECORDER, false);

        AudioMonitorManagerVoip audioMonitorManagerVoip = AudioMonitorManagerVoip.getInstance(mContext);
        // Loopback recording follows the saved recording checkbox, so confirming with it unchecked
        // turns loopback off.
        audioMonitorManagerVoip.enableLoopBack(mCurrRecording);

        AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Optimization turns on only if the checkbox is saved as on and no headset is connected.
        // For example, if the box is checked but a wired headset is plugged in, getEnable is false
        // and the OFF parameter is sent. getEnable is private to the nested fragment but still
        // reachable from this outer class.
        if (mCurrOpenVoiceOpti && mVoipFragment.getEnable()) {
            Toast toast = Toast.makeText(mContext, null, Toast.LENGTH_SHORT);
            toast.setText(getResources().getString(R.string.voice_noise_reduction_open));
            toast.show();

            mAudioManager.setParameters(Constants.AUDIO_PARAMETER_SPKRID_RECOGNITION_ON);
            // Analytics only fire when an active player package is known; known packages get a
            // display label, and any other package is tracked under its raw name.
            if (MiuiVoipRecorderService.activePlayerPkgName != null) {
                String appNameToString = null;
                if (MiuiVoipRecorderService.activePlayerPkgName.equals("com.tencent.mm")) {
                    appNameToString = "微信";
                } else if (MiuiVoipRecorderService.activePlayerPkgName.equals("com.ss.android.lark")) {
                    appNameToString = "飞书";
                } else if (MiuiVoipRecorderService.activePlayerPkgName.equals("com.tencent.mobileqq")) {
                    appNameToString = "QQ";
                } else if (MiuiVoipRecorderService.activePlayerPkgName.equals("com.xiaomi.channel")) {
                    appNameToString = "米聊";
                } else {
                    appNameToString = MiuiVoipRecorderService.activePlayerPkgName;
                }

                MQSUtils.track(MQSUtils.VOICEPRINT_NOISE_REDUCTION, appNameToString);
            }

        } else {
            mAudioManager.setParameters(Constants.AUDIO_PARAMETER_SPKRID_RECOGNITION_OFF);
        }

        finish();
    }

    public void cancelClick(View view) {
        boolean mCurrOpenVoiceOpti = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mVoipFragment.KEY_SOUND_OPTI, false);
        boolean mCurrRecording = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mVoipFragment.KEY_RECORDER, false);

        // Only keys that changed are rewritten; apply saves them asynchronously, so finish does
        // not wait for the write.
        if (mCurrOpenVoiceOpti != mOpenVoiceOpti) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(mVoipFragment.KEY_SOUND_OPTI, mOpenVoiceOpti).apply();
        }
        if (mCurrRecording != mOpenRecording) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(mVoipFragment.KEY_RECORDER, mOpenRecording).apply();
        }

        finish();
    }

    public static class VoipDialogFragment extends PreferenceFragment {

        private static final String TAG = "VoipDialogFragment";

        public static final String KEY_SOUND_OPTI = "key_sound_opti";
        public static final String KEY_RECORDER = "key_recorder";

        private CheckBoxPreference mRecordingPreference;
        private CheckBoxPreference mSoundOptiPreference;

        /**
         * Recomputed on every headset broadcast; false while any wired, USB or Bluetooth headset
         * is connected.
         */
        private boolean mSoundOptiEnable;
        private Context mContext;
        private AudioMonitorManagerVoip mManager;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.mi_voice_opti, rootKey);
            mContext = getContext();

            mRecordingPreference = findPreference(KEY_RECORDER);
            mSoundOptiPreference = findPreference(KEY_SOUND_OPTI);

            mManager = AudioMonitorManagerVoip.getInstance(mContext);
            // The manager pushes recording-time updates from outside the UI thread, so the summary
            // change is posted to the UI thread; onDestroy clears this listener.
            mManager.setRecordListener(new AudioMonitorManagerVoip.RecordListener() {
                @Override
                public void onRecordTimeChange(String time) {
                    ThreadUtil.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRecordingPreference.setSummary(Html.fromHtml(mContext.getResources().getString(R.string.voice_recoding_progress) + "<font color=\"#0D85FF\"> " + time + "</font>"));
                        }
                    });
                }
            });

            // The checkbox follows the manager's real recording state rather than the stored
            // value, and setChecked saves that state back to the preference.
            if (mManager.isRecording()) {
                mRecordingPreference.setChecked(true);
            } else {
                mRecordingPreference.setChecked(false);
                mRecordingPreference.setSummary(getResources().getString(R.string.voice_recoding_summer));
            }

            boolean soundOptiSupport = mManager.getVoiceOptiEnable();
            boolean isVoiceOpti = SystemProperties.getBoolean("ro.vendor.audio.voiceopti", false);
            // The option stays only if the manager reports support and the vendor system property
            // is true; otherwise it is removed from the screen.
            if (!soundOptiSupport || !isVoiceOpti) {
                getPreferenceScreen().removePreference(mSoundOptiPreference);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            Activity activity = getActivity();
            // Registered on the host activity and unregistered on the same activity in onDestroy,
            // so the two calls must stay paired.
            activity.registerReceiver(mHeadSetReceiver, filter, Context.RECEIVER_EXPORTED_UNAUDITED);

            // Sets the initial enabled state, since the broadcasts only report later changes.
            refreshEnabled();
        }

        private final BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(TAG, "onReceive, action=" + action);

                // The filter already limits actions to these three; any of them triggers a full
                // recheck of every headset type rather than reading the intent's extras.
                if (Intent.ACTION_HEADSET_PLUG.equals(action)
                        || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                        || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    refreshEnabled();
                }
            }
        };

        private void refreshEnabled() {
            Activity activity = getActivity();
            Context context = activity.getApplicationContext();
            boolean isWiredHeadSetOn = HeadsetUtil.isWiredHeadsetOn(context);
            boolean isUsbHeadSetOn = HeadsetUtil.isUsbHeadsetOn();
            boolean isBluetoothHeadSetOn = HeadsetUtil.isBluetoothSetOn();

            // This still runs when the preference has been removed from the screen: it updates the
            // detached preference, and mSoundOptiEnable still controls confirmClick.
            mSoundOptiEnable = !isWiredHeadSetOn && !isUsbHeadSetOn && !isBluetoothHeadSetOn;
            mSoundOptiPreference.setEnabled(mSoundOptiEnable);
        }

        private boolean getEnable() {
            return mSoundOptiEnable;
        }

        @Override
        public void onDestroy() {
            Activity activity = getActivity();
            activity.unregisterReceiver(mHeadSetReceiver);
            // The manager outlives this fragment, so it must not keep calling this fragment's
            // listener.
            mManager.setRecordListener(null);
            super.onDestroy();
        }
    }
}
