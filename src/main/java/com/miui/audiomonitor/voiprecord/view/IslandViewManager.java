/*
 * Runs a meeting-recording prompt and the recording it starts for one VoIP app session, as a
 * single shared instance. The constructor reads stored preferences and chooses one of three paths:
 * start recording at once, post a reminder notification, or stop the recorder service. The
 * notification carries two broadcast actions that come back to mPendingIntentReceiver, which
 * either turns reminders off and tears down, or starts recording or opens the settings screen.
 * Every state change goes through changeView, guarded by mRecordUIState; recorder callbacks post
 * to IslandViewHandler so those changes run on the handler's thread. destroy() undoes the
 * registrations, cancels the notification, stops an active recording and clears the singleton.
 */
package com.miui.audiomonitor.voiprecord.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.android.soundrecorder.ai.base.constants.Code;
import com.android.soundrecorder.ai.base.constants.RecordSource;
import com.android.soundrecorder.ai.base.constants.State;
import com.miui.audiomonitor.R;
import com.miui.audiomonitor.analytics.MQSUtils;
import com.miui.audiomonitor.voiprecord.AIRecordConfig;
import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;
import com.miui.audiomonitor.voiprecord.VoipContentProvider;
import com.miui.audiomonitor.voiprecord.notification.ProviderUtil;
import com.miui.audiomonitor.voiprecord.utils.FileNameUtil;
import com.miui.audiomonitor.voiprecord.utils.WhiteListUtil;
import com.xiaomi.xms.ai.recorder.AIRecorderManager;
import com.xiaomi.xms.ai.recorder.callback.AIRecorderServiceCallback;
import com.xiaomi.xms.ai.recorder.callback.AIRecorderServiceStateCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IslandViewManager implements FloatingViewManager {

    public static final String TAG = "IslandViewManager";
    private static volatile IslandViewManager mInstance = null;

    /**
     * UI states stored in mRecordUIState; changeView compares the current value with the requested
     * one to decide whether recording must actually start or stop.
     */
    private static final int UI_STATE_START = 1;
    private static final int UI_STATE_STOP = 2;
    private static final int UI_STATE_PAUSE = 3;
    private static final int UI_STATE_DESTROY = 4;
    /**
     * Message codes that IslandViewHandler turns into changeView(UI_STATE_STOP) and
     * changeView(UI_STATE_DESTROY).
     */
    private static final int MSG_UPDATE_UISTATE_STOP = 1000;
    private static final int MSG_UPDATE_UISTATE_DESTROY = 1001;

    /**
     * Static, so it outlives the instance; destroy() clears mInstance but leaves this set.
     */
    public static Context mContext;

    private IslandViewHandler mIslandViewHandler;

    NotificationManager mNotificationManager;
    private long mStartRecordTime;
    /**
     * Volatile because recorder callbacks read it on other threads before posting to the handler.
     */
    volatile int mRecordUIState;
    String mChannelId;
    String mChannelName;
    String mNotificationTitle;
    String mNotificationText;

    String mActivePackageName;
    /**
     * Preference keys that isNeedReminder reads and createExpandMeetingReminder and the cancel
     * action write.
     */
    String KEY_LAST_REMINDE_TIME = "key_last_remind_time";
    String KEY_CANCEL_REMINDE_STATUS = "key_cancel_remind_status";
    String KEY_REMINDE_TIMES = "key_remind_times";

    boolean mIsAIRecordInit = false;
    boolean mIsNoticationCreate = false;
    /**
     * The same id is used to post and to cancel, so a new notify replaces an earlier reminder
     * instead of adding a second one.
     */
    int IsLandNotificationID = 2;

    /**
     * Actions of the two notification buttons; the constructor registers mPendingIntentReceiver
     * for exactly these, and createNotification builds PendingIntents with them.
     */
    String ACTION_FOCUS_NOTIFICATION_CANCEL = "com.miui.action_focus_notification_cancel";
    String ACTION_FOCUS_NOTIFICATION_ENABLE = "com.miui.action_focus_notification_enable";

    SharedPreferences mSettings;
    AIRecorderServiceCallback mAiRecorderServiceCallback;
    AIRecorderServiceStateCallback mAIRecorderServiceStateCallback;
    ServiceConnection mServiceConnection;


    /**
     * Handles the two notification buttons; the intents are limited to this package, which matches
     * the not-exported registration in the constructor.
     */
    private BroadcastReceiver mPendingIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver onReceive action= " + intent.getAction() + " packageName=" + intent.getStringExtra("packageName"));

            // Storing "disable" makes isNeedReminder return false from now on, so the expanded
            // reminder never appears again.
            if (ACTION_FOCUS_NOTIFICATION_CANCEL.equals(intent.getAction())) {
                mSettings.edit().putString(KEY_CANCEL_REMINDE_STATUS, "disable").commit();
                changeView(UI_STATE_DESTROY);

                // isExpandedState is true only for reminders posted by
                // createExpandMeetingReminder, so the toast pointing to settings follows a
                // dismissed expanded reminder and not the summary one.
                if (intent.getBooleanExtra("isExpandedState", false)){
                    Toast.makeText(context, mContext.getResources().getString(R.string.turn_on_in_settings_toast), Toast.LENGTH_SHORT).show();
                }
            }

            if (ACTION_FOCUS_NOTIFICATION_ENABLE.equals(intent.getAction())) {
                cancelNotification();
                // Recording starts right away only if the stored privacy choice is "accept" and
                // the recorder reports no error; otherwise the settings activity opens with the
                // active package so the user can finish setup there.
                String cta_status = mSettings.getString("persist.sys.voip_record_ai.privacy", "reject");
                if (cta_status.equals("accept") && AIRecorderManager.instance.getAIRecorderPreState(context) == Code.STATE_ERROR_NONE) {
                    changeView(UI_STATE_START);
                } else {
                    Log.i(TAG, "ACTION_FOCUS_NOTIFICATION_ENABLE ");
                    Intent intentCheckCTA = new Intent();
                    intentCheckCTA.setClassName("com.miui.audiomonitor", "com.miui.audiomonitor.VoipRecordSettingsActivity");
                    intentCheckCTA.putExtra("state", MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START);
                    intentCheckCTA.putExtra("pkg", mActivePackageName);
                    intentCheckCTA.putExtra("isFromMeetingReminder", true);
                    intentCheckCTA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentCheckCTA);
                }
            }
        }
    };

    /**
     * Double-checked locking on the volatile field; once an instance exists, later calls return it
     * and their arguments have no effect until destroy() sets mInstance back to null.
     */
    public static IslandViewManager getInstance(Context context, String packageName, boolean isAutoStart) {
        if (mInstance == null) {
            synchronized (IslandViewManager.class) {
                if (mInstance == null) {
                    mInstance = new IslandViewManager(context, packageName, isAutoStart);
                }
            }
        }
        return mInstance;
    }

    /**
     * Builds the state, registers the button receiver and then decides which UI to show; the
     * handler must exist before chooseAppropriateUI, because paths from there can register
     * callbacks that post to it.
     */
    public IslandViewManager(Context context, String packageName, boolean isAutoStart) {
        Log.i(TAG, "IslandViewManager() enter");
        if (context == null) {
            Log.e(TAG, "IslandViewManager context null");
            return;
        }

        mContext = context;
        mChannelId = mContext.getResources().getString(R.string.record_meeting_privacy_policy_title);
        mChannelName = mContext.getResources().getString(R.string.record_meeting_privacy_policy_title);
        mNotificationTitle = mContext.getResources().getString(R.string.record_meeting_privacy_policy_title);
        mNotificationText = mContext.getResources().getString(R.string.record_meeting_privacy_policy_title);

        // The starting state is STOP, so the first changeView(UI_STATE_START) actually starts
        // recording.
        mRecordUIState = UI_STATE_STOP;
        mActivePackageName = packageName;
        mSettings = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FOCUS_NOTIFICATION_CANCEL);
        intentFilter.addAction(ACTION_FOCUS_NOTIFICATION_ENABLE);
        context.registerReceiver(mPendingIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        mIslandViewHandler = new IslandViewHandler();

        chooseAppropriateUI(isAutoStart);

        Log.i(TAG, "IslandViewManager() exit");
    }

    /**
     * Decision table: auto start records at once with no notification. If the global switch and
     * this app's switch are both "true", the recorder is set up, and it records if always-on is
     * "true", otherwise it posts the summary reminder. If only the global switch is "true", or
     * privacy was accepted, it destroys. Otherwise it tries the expanded reminder and destroys if
     * that is not due. Example: open="true", app key missing (""), privacy "reject" leads to the
     * second branch and destroys.
     */
    private void chooseAppropriateUI(boolean isAutoStart) {
        Log.i(TAG, "chooseAppropriateUI Enter , isAutoStart=" + isAutoStart);

        if (isAutoStart) {
            initAIRecorder();
            setViewStart(true);
            Log.i(TAG, "chooseAppropriateUI auto start, No need to create notification");
            return;
        }

        String voip_record_open = mSettings.getString("persist.sys.voip_record.open", "");
        String voip_record_always_on = mSettings.getString("persist.sys.voip_record.always_on", "");
        String voip_record_app_opened = mSettings.getString(mActivePackageName, "");
        String cta_status = mSettings.getString("persist.sys.voip_record_ai.privacy", "reject");

        if (voip_record_open.equals("true") && voip_record_app_opened.equals("true")) {
            initAIRecorder();
            if (voip_record_always_on.equals("true")) {
                setViewStart(true);
            } else {
                createSummaryMeetingReminder();
            }
        } else if (voip_record_open.equals("true") || cta_status.equals("accept")) {
            Log.i(TAG, "chooseAppropriateUI , No need to create notification, destroy self.");
            changeView(UI_STATE_DESTROY);
        } else {
            if (!createExpandMeetingReminder(mActivePackageName)) {
                changeView(UI_STATE_DESTROY);
            }
        }
        Log.i(TAG, "chooseAppropriateUI Exit");
    }

    private void createSummaryMeetingReminder() {
        Log.i(TAG, "createSummaryMeetingReminder Enter");

        createNotification(false);

        Log.i(TAG, "createSummaryMeetingReminder Exit");
    }

    /**
     * Records the reminder before posting it: the time becomes the base for the seven-day gap and
     * the count is raised by one, then the notification is posted in expanded form.
     */
    private boolean createExpandMeetingReminder(String packageName) {
        Log.i(TAG, "createExpandMeetingReminder Enter ");

        if (isNeedReminder(packageName)) {
            initAIRecorder();
            int times = mSettings.getInt(KEY_REMINDE_TIMES, 0);
            mSettings.edit().putLong(KEY_LAST_REMINDE_TIME, new Date().getTime()).commit();
            mSettings.edit().putInt(KEY_REMINDE_TIMES, times + 1).commit();
            createNotification(true);
            return true;
        }
        Log.i(TAG, "createExpandMeetingReminder Exit");
        return false;
    }

    /**
     * Gate for the expanded reminder: only whitelisted apps, never after "disable", the first time
     * always, and later only while at most three have been shown and seven days have passed.
     * Because createExpandMeetingReminder raises the count each time, counts 0, 1, 2 and 3 allow a
     * reminder and 4 stops them, so there are at most four.
     */
    private boolean isNeedReminder(String packageName) {
        if (!WhiteListUtil.isMeetingReminderApp(packageName)) {
            Log.i(TAG, "createExpandMeetingReminder fail, " + packageName + " not allow");
            return false;
        }

        String reminderStatus = mSettings.getString(KEY_CANCEL_REMINDE_STATUS, "enable");
        int reminderTimes = mSettings.getInt(KEY_REMINDE_TIMES, 0);
        // With no stored time the default is now, so day_diff is 0. The division truncates: 7.9
        // days gives 7 and passes, 6.9 days gives 6 and fails.
        long last_reminder_Time = mSettings.getLong(KEY_LAST_REMINDE_TIME, new Date().getTime());
        int day_diff = (int) (Math.abs(new Date().getTime() - last_reminder_Time) / (1000 * 60 * 60 * 24));

        Log.i(TAG, "isNeedReminder() remindStatus=" + reminderStatus + " remindTimes=" + reminderTimes + " diffDays=" + day_diff);

        if (reminderStatus.equals("disable")) {
            return false;
        } else {
            if (reminderTimes == 0) {
                return true;
            } else if (reminderTimes <= 3 && (day_diff >= 7)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing before the first createNotification, because mNotificationManager is set only
     * there.
     */
    private void cancelNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(IsLandNotificationID);
            mIsNoticationCreate = false;
        }
    }

    /**
     * Builds the island notification from the asset JSON, which reviseJSONObject has localized,
     * and posts it under IsLandNotificationID. If the asset cannot be read or parsed, nothing is
     * posted and mIsNoticationCreate stays false. The parameter decides whether the card first
     * shows expanded ("islandFirstFloat") and is also passed back to the receiver as
     * isExpandedState.
     */
    private void createNotification(boolean isHiddenPackageName) {
        Log.i(TAG, "creteNotification Enter");

        JSONObject jsonObject = getJSONObjectfromAssets("IslandParams/islandParams.json");
        if (jsonObject != null) {
            reviseJSONObject(jsonObject, isHiddenPackageName);
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an existing id does not duplicate it, so calling this again
            // is harmless.
            NotificationChannel channel = new NotificationChannel(mChannelId, mChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
            Notification.Builder notificationBuilder = new Notification.Builder(mContext, mChannelId)
                    .setContentTitle(mNotificationTitle)
                    .setContentText(mNotificationText)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setSmallIcon(R.drawable.voip_app_icon);

            Bundle paramBundle = new Bundle();
            Bundle actionBundle = new Bundle();

            Intent cancelIntent = new Intent(ACTION_FOCUS_NOTIFICATION_CANCEL);
            cancelIntent.setPackage(mContext.getPackageName());
            cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cancelIntent.putExtra("packageName", mActivePackageName);
            cancelIntent.putExtra("isExpandedState", isHiddenPackageName);

            // Both PendingIntents use request code 0, but their actions differ, so the system
            // keeps them apart; FLAG_UPDATE_CURRENT replaces the extras, so the latest package and
            // expanded flag are what the receiver sees.
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                    mContext,
                    0,
                    cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Action cancelAction = new Notification.Action.Builder(
                    Icon.createWithResource(mContext, R.drawable.voip_app_icon),
                    "action_cancel",
                    cancelPendingIntent
            ).build();
            // Actions and images travel in nested bundles under fixed "miui.focus.*" keys, grouped
            // under "miui.focus.actions" and "miui.focus.pics".
            actionBundle.putParcelable("miui.focus.action_cancel", cancelAction);

            Intent enableIntent = new Intent(ACTION_FOCUS_NOTIFICATION_ENABLE);
            enableIntent.setPackage(mContext.getPackageName());
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            enableIntent.putExtra("packageName", mActivePackageName);
            PendingIntent enablePendingIntent = PendingIntent.getBroadcast(
                    mContext,
                    0,
                    enableIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Action enableAction = new Notification.Action.Builder(
                    Icon.createWithResource(mContext, R.drawable.voip_app_icon),
                    "action_enable",
                    enablePendingIntent
            ).build();
            actionBundle.putParcelable("miui.focus.action_enable", enableAction);
            paramBundle.putBundle("miui.focus.actions", actionBundle);

            Bundle picBundle = new Bundle();
            picBundle.putParcelable("miui.focus.pic_imageText", Icon.createWithResource(mContext, R.drawable.island_image_3x));
            picBundle.putParcelable("miui.focus.pic_appIcon", Icon.createWithResource(mContext, R.drawable.picinfo));
            picBundle.putParcelable("miui.focus.pic_ticker", Icon.createWithResource(mContext, R.drawable.ticker_pic_3x));
            paramBundle.putBundle("miui.focus.pics", picBundle);

            Notification notification = notificationBuilder.addExtras(paramBundle).build();
            // The JSON is added to extras after build() as one string, next to the bundles added
            // through addExtras.
            notification.extras.putString("miui.focus.param", jsonObject.toString());

            mNotificationManager.notify(IsLandNotificationID, notification);
            mIsNoticationCreate = true;
            Log.i(TAG, "creteNotification Exit ");
            return;
        }
        Log.e(TAG, "jsonObject is null");
    }

    /**
     * Joins the asset's lines without separators and parses the result. Since JSON treats line
     * breaks between tokens as whitespace, dropping them keeps valid JSON. Read or parse errors
     * are printed and give null.
     */
    private JSONObject getJSONObjectfromAssets(String pathName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream inputStream = mContext.getAssets().open(pathName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            inputStream.close();

            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            return jsonObject;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Edits the parsed object in place. A missing "param_v2", "iconTextInfo" or "textButton"
     * throws JSONException, which is caught, so edits made before that point stay and the rest are
     * skipped. Buttons are relabeled only when at least two exist, first as cancel and second as
     * the enable label.
     */
    private void reviseJSONObject(JSONObject jsonObject, boolean isHiddenPackagename) {
        if (jsonObject == null) {
            return;
        }
        try {
            JSONObject param_v2 = jsonObject.getJSONObject("param_v2");

            if (isHiddenPackagename) {
                param_v2.put("islandFirstFloat", true);
            } else {
                param_v2.put("islandFirstFloat", false);
            }
            param_v2.put("ticker", mContext.getResources().getString(R.string.record_minutes_card_button));

            JSONObject iconTextInfo = param_v2.getJSONObject("iconTextInfo");
            iconTextInfo.put("title", mContext.getResources().getString(R.string.record_meeting_card_title));
            iconTextInfo.put("content", mContext.getResources().getString(R.string.record_meeting_card_subtitle));

            JSONArray textButtonArray = param_v2.getJSONArray("textButton");
            if (textButtonArray.length() >= 2) {

                JSONObject button1 = textButtonArray.getJSONObject(0);
                button1.put("actionTitle", mContext.getResources().getString(R.string.cancel));

                JSONObject button2 = textButtonArray.getJSONObject(1);
                button2.put("actionTitle", mContext.getResources().getString(R.string.record_meeting_card_button_2_2));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the recorder manager, registers a connection-state callback and a recording-state
     * callback, then binds a listener service. Setting mIsAIRecordInit before the bind tells
     * destroy() that the callbacks need unregistering and the connection needs unbinding; each
     * caller path in this class runs this at most once per instance.
     */
    private void initAIRecorder() {
        Log.i(TAG, "initAIRecorder() enter");

        AIRecorderManager.instance.init(mContext);
        mAIRecorderServiceStateCallback = new AIRecorderServiceStateCallback() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(TAG, "AIRecorderServiceStateCallback onServiceConnected componentName=" + componentName);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(TAG, "AIRecorderServiceStateCallback onServiceDisconnected componentName=" + componentName);
                // DESTROY is left out on purpose: once changeView has set it, another disconnect
                // does not post a second destroy.
                if (mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE || mRecordUIState == UI_STATE_STOP) {
                    Message message = mIslandViewHandler.obtainMessage(MSG_UPDATE_UISTATE_DESTROY);
                    mIslandViewHandler.sendMessage(message);
                }
            }
        };

        AIRecorderManager.instance.registerAIRecorderServiceStateCallback(mAIRecorderServiceStateCallback);
        mAiRecorderServiceCallback = new AIRecorderServiceCallback() {
            @Override
            public void onStateChanged(int state, long timeStamp) throws RemoteException {
                super.onStateChanged(state, timeStamp);
                Log.i(TAG, "AIRecorderServiceCallback onStateChanged()  state=" + state + " duration=" + timeStamp);
                switch (state) {
                    // recorder reports it has stopped
                    case State.FINISHED:
                        // Only a running or paused recording turns into STOP, which also posts the
                        // summary reminder if none is shown.
                        if (mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE) {
                            Message message = mIslandViewHandler.obtainMessage(MSG_UPDATE_UISTATE_STOP);
                            mIslandViewHandler.sendMessage(message);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onErrorOccurred(int errorCode, String errorMessage) throws RemoteException {
                super.onErrorOccurred(errorCode, errorMessage);
                Log.i(TAG, "AIRecorderServiceCallback onErrorOccurred() errCode=" + errorCode + " errMsg=" + errorMessage);
            }
        };
        AIRecorderManager.instance.registerRecorderCallback(mAiRecorderServiceCallback);

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "onServiceConnected" + name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "onServiceDisconnected" + name);
            }
        };

        mIsAIRecordInit = true;

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.miui.audiomonitor", "com.miui.audiomonitor.NotificationBarListener");
        boolean mIsBinded = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        Log.i(TAG, "initAIRecorder() exit. bindresult=" + mIsBinded);
    }

    @Override
    public void showLayout() {
    }

    @Override
    public void hiddenLayout() {
    }

    /**
     * Starting first cancels any reminder on screen, so a reminder is never left up while
     * recording.
     */
    @Override
    public void setViewStart(boolean isStart) {
        if (isStart) {
            cancelNotification();
            changeView(UI_STATE_START);
        } else {
            changeView(UI_STATE_STOP);
        }
    }

    /**
     * Runs side effects based on the current state, then always stores the requested state, even
     * when nothing was done. START records only from STOP. STOP stops only from START or PAUSE and
     * then posts the summary reminder if none exists. DESTROY stops MiuiVoipRecorderService
     * whatever the state. If startRecoring throws, the assignment is skipped and the state stays
     * STOP.
     */
    private void changeView(int recordUIState) {

        Log.i(TAG, "changeView enter ,mRecordUIState = " + mRecordUIState + " ,requestRecordState = " + recordUIState);
        switch (recordUIState) {
            case UI_STATE_START:
                if (mRecordUIState == UI_STATE_STOP) {
                    startRecoring();
                }
                break;
            case UI_STATE_STOP:
                if (mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE) {
                    stopRecoring();
                    if (!mIsNoticationCreate) {
                        createSummaryMeetingReminder();
                    }
                } else {
                    Log.i(TAG, "changeView request state is UI_STATE_STOP,but the current state is already stopped.");
                }
                break;
            case UI_STATE_DESTROY:
                Intent stopvoiprecord = new Intent(mContext, MiuiVoipRecorderService.class);
                mContext.stopService(stopvoiprecord);
                break;
            default:
                break;
        }
        mRecordUIState = recordUIState;
        Log.i(TAG, " changeView  exit, mRecordUIState = " + mRecordUIState);
    }

    /**
     * Sets up the output file and recording format, then starts. Input is 16000 Hz mono 16-bit PCM
     * and output is AAC in ADTS at 256000 bit/s. An IOException while creating or opening the file
     * is rethrown unchecked, so recording does not start with a half-built config.
     */
    private void startRecoring() {

        try {
            File file = new File(FileNameUtil.getFileName(true));
            if (!file.exists()) {
                file.createNewFile();
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);

            AIRecordConfig aiRecordConfig = new AIRecordConfig();
            aiRecordConfig.setOutputFilePath(file.getPath());
            aiRecordConfig.setOutputPfd(pfd);
            aiRecordConfig.setCallerSource(RecordSource.AUDIO_MONITOR);
            aiRecordConfig.setAudioFormat(new AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setSampleRate(16000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build());
            aiRecordConfig.setOutputMimeType(MediaFormat.MIMETYPE_AUDIO_AAC);
            aiRecordConfig.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            aiRecordConfig.setAudioEncodingBitRate(256000);
            AIRecorderManager.instance.setRecordConfig(aiRecordConfig);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Log.i(TAG, "audiomonitor startRecording pre");
        AIRecorderManager.instance.startRecording();
        Log.i(TAG, "audiomonitor startRecording after");

        MQSUtils.track(MQSUtils.VOIP_RECORD,
                MiuiVoipRecorderService.activePlayerPkgName);
        VoipContentProvider.updateVoipstatusExternal("true", mContext);
        // Taken after recording starts; stopRecoring subtracts it to report the duration.
        mStartRecordTime = SystemClock.elapsedRealtime();
    }

    /**
     * Stops the recorder and reports the file with its elapsed time. Example: started at 100000 ms
     * of elapsedRealtime and stopped at 160000 ms gives a duration of 60000 ms. The provider
     * status is then set back to "false", the reverse of startRecoring.
     */
    private void stopRecoring() {
        Log.i(TAG, "stopRecoring Enter");

        AIRecorderManager.instance.stopRecording();
        String currentFileName = FileNameUtil.getFileName(false);

        ProviderUtil.notifyRecording(mContext,
                currentFileName,
                SystemClock.elapsedRealtime() - mStartRecordTime);
        VoipContentProvider.updateVoipstatusExternal("false", mContext);

        Log.i(TAG, "stopRecoring Exit");
    }

    /**
     * Teardown order: recorder callbacks and the binding first (only if they were set up), then
     * the notification, then any active recording. Last come the receiver, the singleton and the
     * state reset to STOP, so the next getInstance builds a new manager that starts from STOP.
     */
    @Override
    public void destroy() {
        Log.i(TAG, "UI destroy() enter , mIsAIRecordInit = " + mIsAIRecordInit);

        if (mIsAIRecordInit) {
            AIRecorderManager.instance.unregisterAIRecorderServiceStateCallback(mAIRecorderServiceStateCallback);
            AIRecorderManager.instance.unregisterRecorderCallback(mAiRecorderServiceCallback);
            mContext.unbindService(mServiceConnection);
            mIsAIRecordInit = false;
        }
        if (mIsNoticationCreate) {
            cancelNotification();
        }
        if (mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE) {
            stopRecoring();
        }
        mContext.unregisterReceiver(mPendingIntentReceiver);
        mInstance = null;
        mRecordUIState = UI_STATE_STOP;

        Log.i(TAG, "UI destroy() exit");
    }

    /**
     * Asks the status bar provider whether this package may show focus notifications. A failing
     * call or a null result falls into the empty catch and returns false.
     */
    public static boolean hasFocusPermission(Context ctx) {
        Log.i(TAG, "ctx.getPackageName() = " + ctx.getPackageName());
        boolean canShowFocus = false;
        try {
            Uri parse = Uri.parse("content://miui.statusbar.notification.public");
            Bundle bundle = new Bundle();
            bundle.putString("package", ctx.getPackageName());
            Bundle result = ctx.getContentResolver().call(parse, "canShowFocus", null, bundle);
            canShowFocus = result.getBoolean("canShowFocus", false);
        } catch (Exception e) {
        }
        return canShowFocus;
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * created the manager. Recorder callbacks that arrive on binder threads are therefore moved
     * onto that thread before changeView runs.
     */
    private class IslandViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_UISTATE_STOP) {
                Log.i(TAG, "MSG_UPDATE_UISTATE_STOP received");
                changeView(UI_STATE_STOP);
            } else if (msg.what == MSG_UPDATE_UISTATE_DESTROY) {
                Log.i(TAG, "MSG_UPDATE_UISTATE_DESTROY received");
                changeView(UI_STATE_DESTROY);
            }
        }
    }

}
