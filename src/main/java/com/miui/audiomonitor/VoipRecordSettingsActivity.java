/*
 * Decides, from the device region, AI recorder support and the consent stored in the "data"
 * preferences, whether to show a privacy prompt, start MiuiVoipRecorderService, or open the second
 * settings page. onCreate reads the "state", "pkg" and "isFromMeetingReminder" extras and passes
 * them to checkPrivacy. Consent is kept as the strings "accept" or "reject". The activity finishes
 * at once when nothing is shown. When a dialog or a result screen is open, it stays alive until a
 * dismiss listener or a result callback finishes it.
 */
package com.miui.audiomonitor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.soundrecorder.ai.base.constants.Code;
import com.miui.audiomonitor.utils.Utils;
import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;
import com.miui.audiomonitor.voiprecord.utils.CloudControlUtil;
import com.miui.audiomonitor.voiprecord.utils.WhiteListUtil;
import com.xiaomi.xms.ai.recorder.AIRecorderManager;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.LayoutUiModeHelper;
import miuix.core.util.SystemProperties;

public class VoipRecordSettingsActivity extends AppCompatActivity {
    private static final String TAG = "VoipRecordSettingsActivity";
    /**
     * Used as a key in the "data" preferences, not read as a property here; it holds the consent
     * for the flow without the AI recorder.
     */
    public static final String VOIP_PRIVACY = "persist.sys.voip_record.privacy";
    public static final String VOIP_PRIVACY_AI = "persist.sys.voip_record_ai.privacy";
    /**
     * Extra in the Intent returned from the recorder's CTA screen; it is read next to
     * "request_result".
     */
    private static final String NOTIFICATION_REQUEST_RESULT = "notification_request_result";

    /**
     * These request codes tell onActivityResult which flow opened the permission declaration
     * screen, and so which step follows agreement.
     */
    private static final int REQUEST_CODE_FROM_SOUNDRECORDER = 200;
    private static final int REQUEST_CODE_FROM_TOOLBOX = 201;

    /**
     * Result codes from that screen. Any other value is ignored and leaves the activity open.
     */
    private static final int RESULT_CODE_EXIT = 0;
    private static final int RESULT_CODE_AGREE = 1;

    /**
     * Set from the "pkg" extra in onCreate and forwarded unchanged to the service.
     */
    private String mRequestPackage = "";

    boolean mIsSupportAIRecorder = false;
    /**
     * Set to true when a dialog button launches the CTA screen, so that the dismiss listener does
     * not finish the activity before mLauncherCTA gets its result.
     */
    boolean mIsRequestSoundRecorderCTA = false;

    /**
     * Static and reassigned at the start of every checkPrivacy call. Dialog and result callbacks
     * depend on checkPrivacy having run first.
     */
    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUiModeHelper.autoSetLayoutUiMode(this);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setAttributes(lp);

        CloudControlUtil.initCloudData(getApplicationContext());

        // Defaults to -1 when the extra is missing. That matches neither toolbox state, so with
        // consent stored the settings page opens.
        int requeststate = getIntent().getIntExtra("state", -1);
        mRequestPackage = getIntent().getStringExtra("pkg");

        Boolean isAssociatedAppSwitch = getIntent().getBooleanExtra("isFromMeetingReminder", false);

        Log.i(TAG, "onCreate requeststate:" + requeststate + " mRequestPackage:" + mRequestPackage + " isAssociatedAppSwitch=" + isAssociatedAppSwitch);
        checkPrivacy(requeststate, isAssociatedAppSwitch);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Example: region "CN", AI supported, stored value "accept", state RECORD_STATE_TOOLBOX_START
     * goes to checkSoundRecorderCTA, which either starts the service and returns false, so the
     * activity finishes below, or opens the CTA screen and returns true. isCreateWarning is true
     * whenever some UI is left that will finish the activity later.
     */
    private void checkPrivacy(int requeststate, Boolean isAssociatedAppSwitch) {
        mSharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        // An empty default means a missing property takes the non-"CN" branch.
        String region = SystemProperties.get("ro.miui.region", "");
        mIsSupportAIRecorder = Utils.isSupportAIRecorder(getApplicationContext());
        Log.d(TAG, "mIsSupportAIRecorder: " + mIsSupportAIRecorder);
        boolean isCreateWarning = false;

        if (region.equals("CN")) {
            if (mIsSupportAIRecorder) {
                String isAgree = mSharedPreferences.getString(VOIP_PRIVACY_AI, "reject");
                if (isAgree.equals("reject")) {
                    creatWarningAI(requeststate == MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START, isAssociatedAppSwitch);
                    isCreateWarning = true;
                } else {
                    if (requeststate == MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START
                            || requeststate == MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_STOP) {
                        isCreateWarning = checkSoundRecorderCTA(requeststate);
                    } else {
                        showSettingPage();
                    }
                }
            } else {
                String privacy = mSharedPreferences.getString(VOIP_PRIVACY, "reject");
                if (privacy.equals("reject")) {
                    creatWarning(requeststate == MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START);
                    isCreateWarning = true;
                } else {
                    if (requeststate == MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START
                            || requeststate == MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_STOP) {
                        startVoipRecoderServiceWithState(requeststate);
                    } else {
                        showSettingPage();
                    }
                }
            }
        } else {
            // Outside "CN" the global dialog is shown every time, whatever consent is stored, and
            // nothing is saved from it.
            creatWarningGlobal(mIsSupportAIRecorder);
            isCreateWarning = true;
        }

        if (!isCreateWarning) {
            finish();
        }
    }

    /**
     * Opens the security center's permission declaration screen for the microphone group. Its
     * answer comes back in onActivityResult under the request code chosen here.
     */
    private void creatWarning(boolean isfromToolbox) {
        Log.i(TAG, "creatWarning  enter");

        Intent intent = new Intent("miui.intent.action.SYSTEM_PERMISSION_DECLARE");
        intent.putExtra("all_purpose", this.getResources().getString(R.string.cta_main_purpose));
        intent.putExtra("mandatory_permission", true);
        intent.putExtra("use_network", false);
        intent.putExtra("runtime_perm", new String[]{"android.permission-group.MICROPHONE"});
        intent.putExtra("runtime_perm_desc", new String[]{this.getResources().getString(R.string.cta_HIPS_Perm_Location_Desc)});
        intent.setPackage("com.miui.securitycenter");
        if (isfromToolbox) {
            startActivityForResult(intent, REQUEST_CODE_FROM_TOOLBOX);
        } else {
            startActivityForResult(intent, REQUEST_CODE_FROM_SOUNDRECORDER);
        }
        Log.i(TAG, "creatWarning  exit");
    }

    /**
     * On the positive button, it first turns on the meeting reminder apps when asked to, then
     * stores "accept", and after that either checks the recorder's CTA (toolbox start) or opens
     * the settings page. The dismiss listener finishes the activity unless that button has just
     * launched the CTA screen.
     */
    void creatWarningAI(boolean isFromToolBox, boolean isAssociatedAppSwitch) {
        Log.i(TAG, "creatWarningAI  enter");

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(getResources().getString(R.string.desc_privacy_policy_cn))
                .setPositiveButton(getResources().getString(R.string.record_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "PositiveButton onclick");
                        if (isAssociatedAppSwitch) {
                            switchMeetingRemindApp();
                        }
                        // commit writes to disk synchronously, so the consent is saved before the
                        // service or page is started.
                        mEditor.putString(VOIP_PRIVACY_AI, "accept").commit();
                        if (isFromToolBox) {
                            mIsRequestSoundRecorderCTA = checkSoundRecorderCTA(MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START);
                        } else {
                            showSettingPage();
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.button_disagree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "NegativeButton onclick");
                        // Storing "reject" keeps the prompt coming back on the next launch.
                        // Dismissal then finishes the activity.
                        mEditor.putString(VOIP_PRIVACY_AI, "reject");
                        mEditor.commit();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.i(TAG, "onDismiss mIsRequestSoundRecorderCTA " + mIsRequestSoundRecorderCTA);
                        dialog.dismiss();
                        if (!mIsRequestSoundRecorderCTA) {
                            finish();
                        }
                    }
                });

        // On devices for which isSupportIsLand is true, the meeting-specific title and message
        // replace the defaults set above.
        if (Utils.isSupportIsLand(getApplicationContext())) {
            builder.setTitle(getResources().getString(R.string.record_meeting_privacy_policy_title))
                    .setMessage(getResources().getString(R.string.record_meeting_privacy_policy_desc));
        }

        builder.create().show();

        Log.i(TAG, "creatWarningAI  exit");
    }

    /**
     * Same dismiss handling as creatWarningAI. With AI support the positive button goes through
     * the recorder's CTA check, otherwise it starts the service directly; the negative button does
     * nothing beyond dismissing.
     */
    private void creatWarningGlobal(boolean isSupportAIRecorder) {
        Log.i(TAG, "creatWarningGlobal  enter");

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.title_record_call))
                .setMessage(getResources().getString(R.string.desc_privacy_policy_global))
                .setPositiveButton(getResources().getString(R.string.button_record_start), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isSupportAIRecorder) {
                            mIsRequestSoundRecorderCTA = checkSoundRecorderCTA(MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START);
                        } else {
                            startVoipRecoderServiceWithState(MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START);
                        }

                    }
                }).setNegativeButton(getResources().getString(R.string.button_disagree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        if (!mIsRequestSoundRecorderCTA) {
                            finish();
                        }
                    }
                });

        builder.create().show();

        Log.i(TAG, "creatWarningGlobal  exit");
    }

    /**
     * Returns false once recording has been requested because the recorder reports
     * STATE_ERROR_NONE. Returns true after launching the CTA request, whose outcome is handled by
     * mLauncherCTA, which also finishes the activity.
     */
    private boolean checkSoundRecorderCTA(int requestState) {
        if (AIRecorderManager.instance.getAIRecorderPreState(getApplicationContext()) == Code.STATE_ERROR_NONE) {
            Log.i(TAG, "checkSoundRecorderCTA , SoundRecorder has agreed to the permission request.");
            startVoipRecoderServiceWithState(requestState);
            return false;
        } else {
            Log.i(TAG, "checkSoundRecorderCTA , SoundRecorder has not agreed to the permission request.");
            mLauncherCTA.launch(AIRecorderManager.getRequestCTAIntent());
        }
        return true;
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private ActivityResultLauncher<Intent> mLauncherCTA = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Log.i(TAG, "ActivityResultLauncher enter getResultCode=" + result.getResultCode());
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Both stay 0 when the result carries no data or lacks these extras.
                    int resultCode = 0;
                    int notificationResultCode = 0;
                    if (result.getData() != null) {
                        resultCode = result.getData().getIntExtra("request_result", 0);
                        notificationResultCode = result.getData().getIntExtra(NOTIFICATION_REQUEST_RESULT, 0);
                        Log.i(TAG, "ActivityResultLauncher resultCode = " + resultCode
                                + ", notificationResultCode = " + notificationResultCode);
                        // Recording starts only when both codes are RESULT_CODE_SUCCESS. If only the
                        // notification code is, nothing happens. The activity finishes in every
                        // case below.
                        if (notificationResultCode == Code.RESULT_CODE_SUCCESS && resultCode == Code.RESULT_CODE_SUCCESS) {
                            startVoipRecoderServiceWithState(MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START);
                        } else if (notificationResultCode != Code.RESULT_CODE_SUCCESS) {
                            Toast.makeText(this, "请在录音机的通知管理开启焦点通知", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Log.i(TAG, "ActivityResultLauncher request fail");
                }
                Log.i(TAG, "ActivityResultLauncher exit ");
                // Runs for every outcome, including a non-OK result code.
                finish();
            });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // In both flows an exit code stores "reject" and finishes. An agree code stores "accept",
        // then the sound recorder flow opens the settings page and the toolbox flow starts
        // recording.
        if (requestCode == REQUEST_CODE_FROM_SOUNDRECORDER) {

            switch (resultCode) {
                case RESULT_CODE_EXIT:
                    mEditor.putString(VOIP_PRIVACY, "reject");
                    mEditor.commit();
                    finish();
                    break;
                case RESULT_CODE_AGREE:
                    mEditor.putString(VOIP_PRIVACY, "accept");
                    mEditor.commit();
                    showSettingPage();
                    finish();
                    break;
                default:
                    break;
            }
        }

        if (requestCode == REQUEST_CODE_FROM_TOOLBOX) {
            switch (resultCode) {
                case RESULT_CODE_EXIT:
                    mEditor.putString(VOIP_PRIVACY, "reject");
                    mEditor.commit();
                    finish();
                    break;
                case RESULT_CODE_AGREE:
                    mEditor.putString(VOIP_PRIVACY, "accept");
                    mEditor.commit();
                    startVoipRecoderServiceWithState(MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Always asks for VOICE_COMMUNICATION as the audio source. "state" tells the service whether
     * to start or stop, and "pkg" is the requesting package.
     */
    private void startVoipRecoderServiceWithState(int recordState) {
        Intent intent = new Intent(getApplicationContext(), MiuiVoipRecorderService.class);
        intent.putExtra("pkg", mRequestPackage);
        intent.putExtra("state", recordState);
        intent.putExtra("source", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        getApplicationContext().startService(intent);
    }

    /**
     * Starts a separate activity by explicit class name, so the user lands on the full settings
     * page after this activity finishes.
     */
    private void showSettingPage() {
        Log.i(TAG, "showSettingPage enter");
        Intent intent = new Intent();
        intent.setClassName("com.miui.audiomonitor", "com.miui.audiomonitor.voiprecord.view.VoipRecordSettingsActivity2");
        startActivity(intent);
        Log.i(TAG, "showSettingPage exit");
    }

    /**
     * True only for an exact match with one of the listed codes. An empty or unset property
     * returns false.
     */
    boolean isWhiteListRegion() {
        String[] whiteRegionList = new String[]{"RU", "BY", "HK", "TW", "AE", "TR", "MY", "SG", "TH", "VN", "MX", "CL", "CO", "PE"};
        String regionProp = SystemProperties.get("ro.miui.region", "");
        for (String region : whiteRegionList) {
            if (region.equals(regionProp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes "true" under an "open" key and under each package in the meeting reminder list,
     * committing each one separately.
     */
    private void switchMeetingRemindApp() {
        Log.i(TAG, "switchMeetingRemindApp open.");
        mEditor.putString("persist.sys.voip_record.open", "true").commit();
        WhiteListUtil.WHITE_LIST_MEETING_REMINDER.forEach(
                packageName -> mEditor.putString(packageName, "true").commit());
    }
}
