/*
 * Foreground service that, when started with a recording state for a package, decides whether the
 * recording UI may run, creates a single floating-view manager, and drives that manager from
 * delayed handler messages. Start intents and activity-change callbacks both go through
 * sendStateChangeMsgToTarget to an UPDATE_FLOAT_VIEW message, and updateFloatViewState applies it.
 * Listeners for recording configuration and audio mode, registered in onCreate, can stop the
 * service. onDestroy unregisters them, tears down the UI and clears the static activePlayerPkgName
 * that all these paths share.
 */
package com.miui.audiomonitor.voiprecord;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.soundrecorder.ai.base.constants.Code;
import com.miui.audiomonitor.utils.Constants;
import com.miui.audiomonitor.utils.Settings;
import com.miui.audiomonitor.utils.Utils;
import com.miui.audiomonitor.voiprecord.datacapture.AudioMonitorManagerVoip;
import com.miui.audiomonitor.voiprecord.utils.BlockListHelper;
import com.miui.audiomonitor.voiprecord.utils.CloudControlUtil;
import com.miui.audiomonitor.voiprecord.utils.StatusBarUtil;
import com.miui.audiomonitor.voiprecord.view.AIRecorderViewManager;
import com.miui.audiomonitor.voiprecord.view.FloatingViewManager;
import com.miui.audiomonitor.voiprecord.view.IslandViewManager;
import com.miui.audiomonitor.voiprecord.view.VoipRecorderViewManager;
import com.miui.audiomonitor.voiprecord.voipAssistant.VoipDialogActivity;
import com.xiaomi.xms.ai.recorder.AIRecorderManager;

import java.util.List;

import miui.process.IActivityChangeListener;
import miui.process.ProcessManager;

public class MiuiVoipRecorderService extends Service {
    public static final String TAG = "MiuiVoipRecorderService";
    public static final int UPDATE_FLOAT_VIEW = 1;
    /**
     * Package whose call the service tracks; empty means none. It is static, so it stays set
     * across start commands and is reset to empty only in onDestroy.
     */
    public static String activePlayerPkgName = "";
    /**
     * State codes carried in the "state" intent extra and in message arg1; the code also uses the
     * raw values 1 and 3 as states.
     */
    public static int BACK_GROUND = 4;
    public static int FROUNT_GROUND = 5;
    public static int RECORD_STATE_TOOLBOX_START = 6;
    public static int RECORD_STATE_TOOLBOX_STOP = 7;

    /**
     * Notification id passed to startForeground; because it is reused, repeated starts update one
     * notification.
     */
    private static int MiuiVoipRecorderServiceID = 1;

    /**
     * Last state applied by the handler; onCreate sets it to 1.
     */
    private int mRecorderState;
    private VoipRecorderHandler mHandler;
    private AudioManager mAudioManager;
    VoipRecordIntentReceiver receiver;
    private FloatingViewManager mFloatingViewManager;
    /**
     * True when the view manager was created for a toolbox start request; outside island mode it
     * decides whether a toolbox stop ends the service.
     */
    private boolean mIsCreatebyToolbox = false;

    /**
     * Created by the no-argument constructor in onCreate, so it runs on the main looper. It
     * handles only UPDATE_FLOAT_VIEW, storing arg1 as the new state before applying it.
     */
    private class VoipRecorderHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_FLOAT_VIEW) {
                mRecorderState = msg.arg1;
                Log.i(TAG, "UPDATE_FLOAT_VIEW updateFloatViewState to " + mRecorderState);
                updateFloatViewState();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can only start the service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // Runs before the listener registration that passes CloudControlUtil's package and
        // activity lists.
        CloudControlUtil.initCloudData(getApplicationContext());
        ProcessManager.registerActivityChangeListener(CloudControlUtil.sVoipPkgList, CloudControlUtil.sAvtivityList, mActListener);
        mRecorderState = 1;
        mHandler = new VoipRecorderHandler();
        receiver = new VoipRecordIntentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        // Recording callbacks are delivered on mHandler, the same thread that applies state
        // messages, so the two never run at once.
        mAudioManager.registerAudioRecordingCallback(mAudioRecordingCallback, mHandler);
        mAudioManager.addOnModeChangedListener(getMainExecutor(), mModeListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A missing state extra defaults to 1, which isRecordingAllowed treats as a stop request;
        // a missing session id defaults to -1.
        int requestState = intent.getIntExtra("state", 1);
        int sessionId = intent.getIntExtra("sessionId", -1);
        String pkg = intent.getStringExtra("pkg");
        int source = intent.getIntExtra("source", -1);

        Log.i(TAG, " onStartCommand requestState= " + requestState + ", mRecorderState= " + mRecorderState + ", pkg= " + pkg + ", source= " + source);

        if (!isRecordingAllowed(pkg, source, requestState)) {
            return START_NOT_STICKY;
        }
        activePlayerPkgName = pkg;
        // Persists the accepted package under "curr_active_pkg" in the app's Settings store.
        Settings.getInstance(getApplicationContext()).setString("curr_active_pkg", activePlayerPkgName);
        createUIManger(requestState, pkg);
        Log.i(TAG, "onStartCommand sendStateChangeMsgToTarget");
        // The state is applied 500 ms later on the handler, replacing any update that is still
        // pending.
        sendStateChangeMsgToTarget(500, requestState, sessionId);
        // Runs for every accepted start, after the delayed message has been queued.
        startForeground();
        return START_NOT_STICKY;
    }

    /**
     * Decides whether a start request proceeds. State 1 stops the service, and the toolbox start
     * and stop states always pass. Otherwise the switches come from the "data" preferences. In
     * island mode the request passes unless every switch is on but the recorder pre-state is not
     * error-free. Outside island mode the switches, the block list and the audio source are
     * enforced.
     */
    private boolean isRecordingAllowed(String pkg, int source, int requestState) {
        Log.i(TAG, "isRecordingAllowed enter, requestState = " + requestState);

        if (requestState == 1) {
            stopSelf();
            return false;
        }

        if (requestState == RECORD_STATE_TOOLBOX_START || requestState == RECORD_STATE_TOOLBOX_STOP) {
            return true;
        }

        SharedPreferences settings = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        String open = settings.getString(Constants.VOIP_OPEN, "");
        String APPstatus = settings.getString(pkg, "");
        String ctaStatus = settings.getString("persist.sys.voip_record_ai.privacy", "reject");
        String alwaysOnStatus = settings.getString(Constants.VOIP_RECORD_ALWAYS_ON, "");
        boolean isSoundRecordAccept = AIRecorderManager.instance.getAIRecorderPreState(this) == Code.STATE_ERROR_NONE ? true : false;
        Log.i(TAG, "isRecordingAllowed voip open = " + open + " ," + "APPstatus =  " + APPstatus + " ,alwaysOnStatus=" + alwaysOnStatus + " ," + " ctaStatus = " + ctaStatus + " ,SoundRecorder CTA state is " + isSoundRecordAccept);

        if (Utils.isSupportIsLand(getApplicationContext())) {
            // Example: privacy is "accept" and open, app and always-on are all "true", but the
            // pre-state is not STATE_ERROR_NONE. The settings activity is then launched with the
            // toolbox-start state and this package, and the request is refused; any other
            // combination is allowed.
            if (!isSoundRecordAccept && ctaStatus.equals("accept") && open.equals("true") && APPstatus.equals("true") && alwaysOnStatus.equals("true")) {
                Log.i(TAG, "isRecordingAllowed, request SoundRecorder permission");
                Intent intent = new Intent();
                intent.setClassName("com.miui.audiomonitor", "com.miui.audiomonitor.VoipRecordSettingsActivity");
                intent.putExtra("state", RECORD_STATE_TOOLBOX_START);
                intent.putExtra("pkg", pkg);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                return false;
            }
            return true;
        } else {
            // The switch, block-list and pre-state checks run only when no package is active; a
            // request made while a package is already tracked goes straight to the final checks.
            if (activePlayerPkgName.equals("")) {
                if (!open.equals("true") || !APPstatus.equals("true") || isBlockAPP(pkg)) {
                    stopSelf();
                    return false;
                } else {
                    if (Utils.isSupportAIRecorder(getApplicationContext())) {
                        int AIRecorderState = AIRecorderManager.instance.getAIRecorderPreState(this);
                        // Only pre-states 1 and 5 pass; any other value stops the service.
                        if (AIRecorderState != 1 && AIRecorderState != 5) {
                            stopSelf();
                            return false;
                        }
                    }
                }
            }

            // A package in the cloud VoIP list is accepted only when it records from
            // VOICE_COMMUNICATION; this refusal leaves the service running.
            if (CloudControlUtil.sVoipPkgList.contains(pkg) && (source != MediaRecorder.AudioSource.VOICE_COMMUNICATION)) {
                return false;
            }

            // Example: with no active package the result is true; with "a" active, a request from
            // "a" is true and a request from "b" is false.
            return activePlayerPkgName.equals("") || activePlayerPkgName.equals(pkg);
        }
    }

    /**
     * Starts a background refresh when the helper reports that its block list is not yet updated,
     * but checks the package at once against whatever list the helper holds, without waiting for
     * that thread.
     */
    private boolean isBlockAPP(String pakage) {
        Log.i(TAG, "isBlockAPP");
        BlockListHelper blocklist = new BlockListHelper(getApplicationContext());
        if (!blocklist.isAlreadyUpdate) {
            Log.i(TAG, "isBlockAPP new therad to get block list");
            Thread blockListThread = new Thread(blocklist);
            blockListThread.start();
        }
        return blocklist.checkBlockList(pakage);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy enter");
        super.onDestroy();
        // Assistant teardown runs only when the assistant property is set, matching the assistant
        // branch in updateFloatViewState.
        if (Utils.isUseVoipAssistant()) {
            AudioMonitorManagerVoip.getInstance(getApplicationContext()).exit();
            StatusBarUtil.removeCallAssistantButton();
            StatusBarUtil.removeRecordingButton();
            VoipDialogActivity weakActivty = CloudControlUtil.getWeakActivty();
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setParameters(Constants.AUDIO_PARAMETER_SPKRID_RECOGNITION_OFF);
            }
            if (weakActivty != null) {
                weakActivty.finish();
            }
            mHandler.removeCallbacks(listenCurrAppRun);
        }
        // UI teardown and the package reset run on every destroy, so a later start begins with no
        // active package and builds a new view manager.
        destroyUIManger();
        activePlayerPkgName = "";
        ProcessManager.unregisterActivityChanageListener(mActListener);
        mAudioManager.unregisterAudioRecordingCallback(mAudioRecordingCallback);
        mAudioManager.removeOnModeChangedListener(mModeListener);
        // Drops pending UPDATE_FLOAT_VIEW messages and posted runnables so none run after
        // teardown.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
        // Reports a VoIP status of "false" through the content provider.
        VoipContentProvider.updateVoipstatusExternal("false", getApplicationContext());
        Log.i(TAG, "onDestroy exit");
    }

    /**
     * Applies mRecorderState. With the assistant property on and state 3, it only sets up the
     * assistant and its status-bar button. Otherwise, states 3 and FROUNT_GROUND show the view
     * only when the active package is in the cloud list or is the one hard-coded package, and the
     * top activity is also in the activity list. BACK_GROUND hides the view, state 1 stops the
     * service, and the toolbox states mark the view as started or stopped.
     */
    private synchronized void updateFloatViewState() {
        Log.i(TAG, "updateFloatViewState state: " + mRecorderState);
        if (Utils.isUseVoipAssistant() && mRecorderState == 3) {
            AudioMonitorManagerVoip.getInstance(getApplicationContext());
            StatusBarUtil.createCallAssistantButton();
        } else {
            if (mRecorderState == 3 || mRecorderState == FROUNT_GROUND) {
                Log.i(TAG, "updateFloatViewState showLayout");
                if (mFloatingViewManager != null) {
                    if (CloudControlUtil.sVoipPkgList.contains(activePlayerPkgName) || activePlayerPkgName.equals("com.tencent.wework")) {
                        if (CloudControlUtil.sAvtivityList.contains(getRunningActivityName(getApplicationContext()))) {
                            mFloatingViewManager.showLayout();
                        } else {
                            mFloatingViewManager.hiddenLayout();
                        }
                    } else {
                        mFloatingViewManager.hiddenLayout();
                    }
                }
            } else if (mRecorderState == BACK_GROUND) {
                Log.i(TAG, "updateFloatViewState hiddenLayout");
                if (mFloatingViewManager != null) {
                    mFloatingViewManager.hiddenLayout();
                }
            } else if (mRecorderState == 1) {
                Log.i(TAG, "updateFloatViewState destroy.");
                stopSelf();
            }

            // States 6 and 7 match none of the branches above, so for any state at most one part
            // of this method acts.
            if (mRecorderState == RECORD_STATE_TOOLBOX_START) {
                if (mFloatingViewManager != null) {
                    mFloatingViewManager.setViewStart(true);
                    mFloatingViewManager.showLayout();
                }
            }

            if (mRecorderState == RECORD_STATE_TOOLBOX_STOP) {
                if (mFloatingViewManager != null) {
                    if (Utils.isSupportIsLand(getApplicationContext())) {
                        mFloatingViewManager.setViewStart(false);
                    } else {
                        // Outside island mode, a manager created by a toolbox start ends the
                        // service on a toolbox stop, while one created for a call is only marked
                        // as stopped.
                        if (mIsCreatebyToolbox) {
                            stopSelf();
                        } else {
                            mFloatingViewManager.setViewStart(false);
                        }
                    }
                }
            }
        }
    }

    private static String getRunningActivityName(Context context) {
        // Takes the class name of the top activity in the most recent task; getRunningTasks(1)
        // returns at most one entry.
        String runningActivity = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getClassName();
        Log.i(TAG, "getRunningActivityName: " + runningActivity);
        return runningActivity;
    }

    /**
     * Stops the service when the audio mode is anything other than MODE_IN_COMMUNICATION, or when
     * AudioManager is unavailable.
     */
    private void monitorIsCurrAppRunning() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * An island manager never needs a view check. Otherwise only a real change between two
     * different activities counts, and moves into or out of the settings activity are ignored.
     */
    private boolean isNeedCheckView(String lastActivityName, String curActivityName) {
        if (mFloatingViewManager != null && mFloatingViewManager instanceof IslandViewManager) {
            return false;
        }

        return (!curActivityName.equals(lastActivityName) &&
                !lastActivityName.equals("com.miui.audiomonitor.VoipRecordSettingsActivity") &&
                !curActivityName.equals("com.miui.audiomonitor.VoipRecordSettingsActivity"));
    }

    /**
     * Removing pending messages first keeps only the latest state. For example, a start at t=0
     * queues its state for t=500; an activity change at t=100 removes that message and queues its
     * own for t=350, so the start's state is never applied.
     */
    private void sendStateChangeMsgToTarget(int delayTime, int recordState, int sessionId) {
        mHandler.removeMessages(UPDATE_FLOAT_VIEW);
        // arg1 carries the state; arg2 carries the session id, which the handler does not read.
        Message msg = mHandler.obtainMessage(UPDATE_FLOAT_VIEW, recordState, sessionId);
        mHandler.sendMessageDelayed(msg, delayTime);
    }

    private void startForeground() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Recreating the channel on each start is allowed; the channel id and name are both TAG.
        NotificationChannel channel = new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        Notification notification = new Notification.Builder(this, TAG).setWhen(System.currentTimeMillis()).setOngoing(true).build();
        startForeground(MiuiVoipRecorderServiceID, notification);
    }

    private void createUIManger(int requestState, String packageName) {
        Log.i(TAG, "createUIManger Enter");
        // Only the first accepted start creates a manager; later starts keep it, so
        // mIsCreatebyToolbox reflects the request that created it.
        if (mFloatingViewManager != null) {
            Log.i(TAG, "mFloatingViewManager has been created");
            return;
        }
        if (requestState == RECORD_STATE_TOOLBOX_START) {
            mIsCreatebyToolbox = true;
        } else {
            mIsCreatebyToolbox = false;
        }
        // Island support gets the shared IslandViewManager instance; otherwise AI recorder support
        // gets an AIRecorderViewManager, and all other devices get a VoipRecorderViewManager.
        if (Utils.isSupportIsLand(getApplicationContext())) {
            mFloatingViewManager = IslandViewManager.getInstance(getApplicationContext(), packageName, mIsCreatebyToolbox);
        } else {
            if (Utils.isSupportAIRecorder(getApplicationContext())) {
                mFloatingViewManager = new AIRecorderViewManager(getApplicationContext());
            } else {
                mFloatingViewManager = new VoipRecorderViewManager(getApplicationContext());
            }
        }
        Log.i(TAG, "createUIManger Exit");
    }

    private void destroyUIManger() {
        if (mFloatingViewManager != null) {
            mFloatingViewManager.destroy();
            mFloatingViewManager = null;
        }
    }

    /**
     * Re-posts itself every 500 ms on mHandler until onDestroy removes it.
     */
    private Runnable listenCurrAppRun = new Runnable() {
        @Override
        public void run() {
            monitorIsCurrAppRunning();
            mHandler.postDelayed(listenCurrAppRun, 500);
        }
    };

    /**
     * Stops the service when the active package no longer appears among the current recording
     * clients. The one hard-coded package is exempt, because the mode listener handles the end of
     * its calls. Example: if only "x" is recording while "y" is active, the service stops.
     */
    private AudioManager.AudioRecordingCallback mAudioRecordingCallback = new AudioManager.AudioRecordingCallback() {
        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
            AudioRecordingConfiguration configuration;
            boolean isPackageStillRecording = false;
            for (int i = 0; i < configs.size(); i++) {
                configuration = configs.get(i);
                String pkg = configuration.getClientPackageName();
                if (pkg.equals(activePlayerPkgName)) {
                    isPackageStillRecording = true;
                }
            }

            if (!(activePlayerPkgName.equals("com.tencent.wework")) && !isPackageStillRecording) {
                stopSelf();
            }
        }
    };

    /**
     * Handles the end of a call for the hard-coded package: a return to MODE_NORMAL stops the
     * service.
     */
    private AudioManager.OnModeChangedListener mModeListener = newMode -> {
        if ((newMode == AudioManager.MODE_NORMAL) && (activePlayerPkgName.equals("com.tencent.wework"))) {
            Log.i(TAG, "wework ends the call, stopservice.");
            stopSelf();
        }
    };

    /**
     * On a change that counts, it queues FROUNT_GROUND when the new activity is in the cloud
     * activity list and belongs to the active package, and BACK_GROUND otherwise, each 250 ms
     * later.
     */
    private IActivityChangeListener.Stub mActListener = new IActivityChangeListener.Stub() {
        @Override
        public void onActivityChanged(ComponentName lastActivityComponent, ComponentName curActivityComponent) {
            String lastActivityName = lastActivityComponent.getClassName();
            String curActivityName = curActivityComponent.getClassName();
            Log.i(TAG, "onActivityChanged: " + "lastActivityName=" + lastActivityName + " curActivityName=" + curActivityName);
            if (isNeedCheckView(lastActivityName, curActivityName)) {
                Log.i(TAG, "NeedCheckView sendMsg");
                if ((CloudControlUtil.sAvtivityList.contains(curActivityName)) && (curActivityComponent.getPackageName().equals(activePlayerPkgName))) {
                    sendStateChangeMsgToTarget(250, FROUNT_GROUND, 0);
                } else {
                    sendStateChangeMsgToTarget(250, BACK_GROUND, 0);
                }
            }
        }
    };
}
