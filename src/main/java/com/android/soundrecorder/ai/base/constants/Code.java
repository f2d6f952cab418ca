/*
 * Integer codes in three groups: response results, recording error reasons, and outcomes of
 * setting up initial settings.
 */
package com.android.soundrecorder.ai.base.constants;

/**
 * Warp the base response code
 */
public class Code {

    /* response code */
    public static final int CODE_DEFAULT = 0;
    /**
     * Values are reused across groups: 1 is CODE_SUCCESS, ERROR_RECORDING_INTERNAL and
     * STATE_ERROR_NONE, so read a code by its group.
     */
    public static final int CODE_SUCCESS = 1;
    public static final int RESULT_CODE_SUCCESS = 10;
    /**
     * The three failure responses are negative, apart from the zero default and the positive
     * successes.
     */
    public static final int CODE_INVALID = -1;
    public static final int CODE_CONFLICT = -2;
    public static final int CODE_FAIL = -3;

    /* error code */
    public static final int ERROR_START_FAIL = 0;
    public static final int ERROR_RECORDING_INTERNAL = 1;
    public static final int ERROR_RECORDING_ACCESS = 2;
    public static final int ERROR_RECORDING_MAX_SIZE_REACHED = 3;
    public static final int ERROR_PLAYBACK_ACCESS = 4;
    public static final int ERROR_LOW_POWER = 5;
    public static final int ERROR_LOW_STORAGE = 6;
    public static final int ERROR_SDCARD_UNMOUNTED = 7;
    public static final int ERROR_RECORDING_FILE_NOT_EXIST = 8;
    public static final int ERROR_RECORDING_PERMISSION_NOT_GRANTED = 9;
    public static final int ERROR_FILE_OPERATION_FAIL = 10;
    public static final int ERROR_MP3_ENCODE_FAIL = 11;
    public static final int ERROR_WAV_ENCODE_FAIL = 12;
    public static final int ERROR_SINGLE_PCM_AUDIO_RECORD_FAIL = 13;
    public static final int ERROR_AAC_ENCODE_FAIL = 14;
    public static final int ERROR_CREATE_SINGLE_RECORDER_FAIL = 15;
    public static final int ERROR_CREATE_MIX_RECORDER_FAIL = 16;
    /**
     * Error codes 0 to 16 run in sequence; the codes from here on are set apart at 999, 100, 200,
     * 1007 and 666.
     */
    public static final int ERROR_CLIENT_BINDER_DIED = 999;
    public static final int ERROR_BEFORE_RECORD_START = 100;
    public static final int ERROR_RECORD_SIZE_ZERO = 200;
    /**
     * Distinct from ERROR_RECORDING_MAX_SIZE_REACHED (3), so code comparing against one will not
     * match the other.
     */
    public static final int ERROR_MAX_SIZE_REACHED = 1007;

    public static final int ERROR_SOFT_ENCODE_FAIL = 666;

    /* initiate the settings state define */
    //init success
    public static final int STATE_ERROR_NONE = 1;
    //cta not accept
    public static final int STATE_ERROR_NO_CTA = 2;
    //permission not accept
    public static final int STATE_ERROR_NO_PERMISSION = 3;
    //init failed with unknown reason
    public static final int STATE_ERROR_UNKNOW = 4;
}
