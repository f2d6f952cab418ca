/*
 * Maps each connection outcome to a numeric code and text, 0 for success and 1 for a failed device
 * connection.
 */
package com.miui.audiomonitor.distaudio.utils;

/**
 * Result of a connection, reported through IDistAudioCallback.onConnectionStatus.
 */
public enum ResultCode {
    RESULT_OK(0, "success"),
    RESULT_DEVICE_CONNECT_FAILED(1, "device connect failed");

    private final int mCode;
    private final String mMsg;

    ResultCode(int code, String msg) {
        mCode = code;
        mMsg = msg;
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }
}
