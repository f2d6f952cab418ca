/*
 * Exposes VoIP recording state and control through a content provider. The current state lives in
 * the static mVoipRecordStatus string, which only updateVoipstatusExternal changes; it also
 * notifies observers of the recordstatus URI, and query() returns the string as a one-row cursor.
 * call() dispatches on the "type" extra. Start and stop run the checkVoipStatus gate, refuse a
 * request for the state already held, and then launch VoipRecordSettingsActivity through
 * changeVoipRecordState. update() launches the same activity from ContentValues; neither path
 * writes mVoipRecordStatus itself.
 */
package com.miui.audiomonitor.voiprecord;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.miui.audiomonitor.utils.Utils;
import com.miui.audiomonitor.voiprecord.utils.AIActionAppsUtil;

import java.util.List;

public class VoipContentProvider extends ContentProvider {

    private static String TAG = "VoipContentProvider";

    /**
     * Result codes returned under KEY_TARGET_CODE: negative values are refusals, and 101 to 103
     * report the recording state.
     */
    public static final int CODE_FAIL = -1;
    public static final int CODE_NOT_SUPPORTED = -1;
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_AI_NOT_SUPPORTED = -11;
    public static final int CODE_SAME_STATUS = -10;
    public static final int CODE_NOT_STARTED = 101;
    public static final int CODE_RECORDING = 102;
    public static final int CODE_PAUSED = 103;
    public static final int CODE_CTA_REJECTED = -103;
    /**
     * Returned by checkVoipStatus when every check passes; call() treats any value of zero or more
     * as a pass.
     */
    public static final int STATUS_PASS = 0;
    public static final String KEY_TYPE = "type";
    public static final String KEY_PKG = "pkg";
    public static final String KEY_IN = "in";
    /**
     * Key under which call() stores its single int result.
     */
    public static String KEY_TARGET_CODE = "target_code";

    //for action
    private static final String KEY_ACTION_VOIP_RECORD_START =
            "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.audiomonitor/voipRecord/start]:0:1.0";
    /**
     * With the start identifier above, these are the exact "type" extra values that call()
     * switches on; any other value yields CODE_FAIL.
     */
    private static final String KEY_ACTION_VOIP_RECORD_STATUS =
            "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.audiomonitor/voipRecord/thisMomentStatus]:0:1.0";
    private static final String KEY_ACTION_VOIP_RECORD_STOP =
            "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.audiomonitor/voipRecord/stop]:0:1.0";

    //for property
    private static volatile String mVoipRecordStatus = "false";
    /**
     * mVoipRecordStatus holds "true" or "false", and mActivePackage holds the package last given
     * to update(). Both are static volatile, so every provider instance and callers of the static
     * method see the same values.
     */
    private static volatile String mActivePackage = "";

    private static final int URI_RECORD_STATE = 1;
    private static final UriMatcher mMatcher;

    static {
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mMatcher.addURI("com.miui.audiomonitor", "recordstatus", URI_RECORD_STATE);
    }

    /**
     * Static, so code without a provider instance can push the state. A null argument or an
     * unchanged status returns early, so observers are notified only on a real change: sending
     * "true" twice notifies once.
     */
    public static void updateVoipstatusExternal(String status, Context context) {
        Log.i(TAG, "updateVoipstatusExternal status:" + status);
        if (context == null || status == null || status.equals(mVoipRecordStatus)) {
            return;
        }
        // The value is written before notifyChange so that observers re-querying on the
        // notification already read the new status.
        mVoipRecordStatus = status;
        context.getContentResolver()
                .notifyChange(Uri.parse("content://com.miui.audiomonitor/recordstatus"), null);
    }

    private AudioManager mAudioManager;
    private SharedPreferences mSharedPreferences;

    @Override
    public boolean onCreate() {
        Log.i(TAG, "onCreate");
        // Both fields are read by call() and update(), so they depend on onCreate having run
        // first.
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mSharedPreferences = getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Stays null for an unmatched URI, and that null is what the caller receives.
        MatrixCursor cursor = null;
        switch (mMatcher.match(uri)) {
            case URI_RECORD_STATE:
                cursor = new MatrixCursor(new String[] { "RecordStatus" });
                cursor.addRow(new Object[] { mVoipRecordStatus });
                break;
            default:
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Log.i(TAG, "getType");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Log.i(TAG, "insert");
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        Log.i(TAG, "delete");
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        String type = extras.getString(KEY_TYPE);
        Log.d(TAG, "call type: " + type);
        // 这里接受app发过来的指令,返回需要执行的结果
        int targetCode;
        switch (type) {
            case KEY_ACTION_VOIP_RECORD_START:
                targetCode = checkVoipStatus();
                // The only negative value checkVoipStatus returns is CODE_AI_NOT_SUPPORTED, and it
                // is passed back unchanged.
                if (targetCode < 0) {
                    break;
                }
                if ("true".equals(mVoipRecordStatus)) {
                    Log.d(TAG, "call start record same status");
                    targetCode = CODE_SAME_STATUS;
                    break;
                }
                // Yields CODE_SUCCESS, CODE_FAIL or CODE_CTA_REJECTED.
                targetCode =
                        changeVoipRecordState(MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START);
                break;
            case KEY_ACTION_VOIP_RECORD_STOP:
                targetCode = checkVoipStatus();
                if (targetCode < 0) {
                    break;
                }
                if ("false".equals(mVoipRecordStatus)) {
                    Log.d(TAG, "call stop record same status");
                    targetCode = CODE_SAME_STATUS;
                    break;
                }
                targetCode =
                        changeVoipRecordState(MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_STOP);
                break;
            case KEY_ACTION_VOIP_RECORD_STATUS:
                // The status query skips the same-status check and only reports state.
                targetCode = getThisMomentStatus();
                break;
            default:
                targetCode = CODE_FAIL;
                Log.e(TAG, "call Invalid action!");
                break;
        }
        result.putInt(KEY_TARGET_CODE, targetCode);
        return result;
    }

    /**
     * Runs the same three checks as checkVoipStatus, but any failure gives CODE_FAIL. On success
     * it gives CODE_RECORDING when the status is "true" and CODE_NOT_STARTED otherwise.
     */
    private int getThisMomentStatus() {
        boolean supportAIRecorder = Utils.isSupportAIRecorder(getContext());
        Log.d(TAG, "checkThisMomentStatus supportAIRecorder " + supportAIRecorder);
        if (!supportAIRecorder) {
            return CODE_FAIL;
        }
        // Both conditions are required. Because && short-circuits, the recording list is read only
        // when the audio mode is already MODE_IN_COMMUNICATION.
        boolean inVoip = mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                && isMicInVoiceCommunication();
        Log.d(TAG, "checkThisMomentStatus inVoip " + inVoip);
        if (!inVoip) {
            return CODE_FAIL;
        }
        String inVoipPkg = getRecordingPkg();
        Log.d(TAG, "call inVoipPkg " + inVoipPkg);
        if (TextUtils.isEmpty(inVoipPkg)) {
            return CODE_FAIL;
        }
        return "true".equals(mVoipRecordStatus) ? CODE_RECORDING : CODE_NOT_STARTED;
    }

    /**
     * Gate for start and stop. Each failing check maps to the same CODE_AI_NOT_SUPPORTED, so the
     * caller cannot tell which one failed.
     */
    private int checkVoipStatus() {
        boolean supportAIRecorder = Utils.isSupportAIRecorder(getContext());
        Log.d(TAG, "call supportAIRecorder " + supportAIRecorder);
        if (!supportAIRecorder) {
            return CODE_AI_NOT_SUPPORTED;
        }
        boolean inVoip = mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                && isMicInVoiceCommunication();
        Log.d(TAG, "checkThisMomentStatus inVoip " + inVoip);
        if (!inVoip) {
            return CODE_AI_NOT_SUPPORTED;
        }
        String inVoipPkg = getRecordingPkg();
        Log.d(TAG, "call inVoipPkg " + inVoipPkg);
        if (TextUtils.isEmpty(inVoipPkg)) {
            return CODE_AI_NOT_SUPPORTED;
        }
        return STATUS_PASS;
    }

    /**
     * Returns the package of the first active recording, in list order, that uses the
     * VOICE_COMMUNICATION source and is accepted by AIActionAppsUtil. Returns an empty string when
     * none matches.
     */
    private String getRecordingPkg() {
        List<AudioRecordingConfiguration> activeRecordingConfigurations =
                mAudioManager.getActiveRecordingConfigurations();
        for (AudioRecordingConfiguration configuration : activeRecordingConfigurations) {
            if (configuration == null) {
                continue;
            }
            int audioSource = configuration.getAudioSource();
            String clientPackageName = configuration.getClientPackageName();
            if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    && AIActionAppsUtil.isAIActionSupportedApp(clientPackageName)) {
                return clientPackageName;
            }
        }
        return "";
    }

    /**
     * Like getRecordingPkg, but any app recording with VOICE_COMMUNICATION counts, with no
     * supported-app filter.
     */
    private boolean isMicInVoiceCommunication() {
        List<AudioRecordingConfiguration> activeRecordingConfigurations =
                mAudioManager.getActiveRecordingConfigurations();
        for (AudioRecordingConfiguration configuration : activeRecordingConfigurations) {
            if (configuration == null) {
                continue;
            }
            int audioSource = configuration.getAudioSource();
            if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
                return true;
            }
        }
        return false;
    }

    private int changeVoipRecordState(int state) {
        int targetCode = CODE_SUCCESS;
        // The package is looked up again here because the active recordings may have changed since
        // checkVoipStatus ran.
        String inVoipPkg = getRecordingPkg();
        Log.d(TAG, "call inVoipPkg " + inVoipPkg);
        if (TextUtils.isEmpty(inVoipPkg)) {
            return CODE_FAIL;
        }
        // A missing preference defaults to "reject". In that case the result is CODE_CTA_REJECTED,
        // but the activity below is still launched.
        String isAgree =
                mSharedPreferences.getString("persist.sys.voip_record_ai.privacy",
                        "reject");
        Log.d(TAG, "changeVoipRecordState isAgree:" + isAgree);
        if ("reject".equals(isAgree)) {
            targetCode = CODE_CTA_REJECTED;
        }
        Intent mIntent = new Intent();
        mIntent.setClassName("com.miui.audiomonitor",
                "com.miui.audiomonitor.VoipRecordSettingsActivity");
        mIntent.putExtra("state", state);
        mIntent.putExtra("pkg", inVoipPkg);
        // Starting an activity from a non-activity Context such as a provider's requires
        // FLAG_ACTIVITY_NEW_TASK.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(mIntent);
        return targetCode;
    }

    /**
     * Needs a matching URI plus "pkg" and "recordstatus" values. It returns 1 only when the
     * activity is launched. Example: "true" while the status is "false" sends
     * RECORD_STATE_TOOLBOX_START; any text other than "true" or "false" sends state -1.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues,
                      String s, String[] strings) {
        //finally by intent recordstate
        switch (mMatcher.match(uri)) {
            case URI_RECORD_STATE:
                mActivePackage = contentValues.getAsString("pkg");
                String requestRecordStatus = contentValues.getAsString("recordstatus");
                Log.i(TAG, "request update to " + requestRecordStatus + " mActivePackage="
                        + mActivePackage);
                if (mActivePackage == null || requestRecordStatus == null) {
                    break;
                }
                // A request for the current status breaks out of the switch, so the method returns
                // 0.
                if (requestRecordStatus.equals(mVoipRecordStatus)) {
                    Log.d(TAG, "request updated to same status！");
                    break;
                }
                int requestState = -1;
                if (requestRecordStatus.equals("true")) {
                    requestState = MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_START;
                } else if (requestRecordStatus.equals("false")) {
                    requestState = MiuiVoipRecorderService.RECORD_STATE_TOOLBOX_STOP;
                }
                Intent mIntent = new Intent();
                mIntent.setClassName("com.miui.audiomonitor",
                        "com.miui.audiomonitor.VoipRecordSettingsActivity");
                mIntent.putExtra("state", requestState);
                mIntent.putExtra("pkg", mActivePackage);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(mIntent);
                return 1;
        }
        // Nothing was asked of the recorder.
        return 0;
    }
}
