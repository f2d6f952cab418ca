/*
 * Stand-in for the continuity SDK's ErrorCodeInfoManager (see ContinuityChannelManager): the error
 * codes of the loopback stand-in and their texts.
 */
package com.xiaomi.continuity.universal;

import android.content.Context;

public final class ErrorCodeInfoManager {
    /** createChannelV2: the setting names no such peer (or no local device). */
    public static final int DEVICE_NOT_FOUND = -15001;
    public static final int CONNECT_FAILED = 15002;
    public static final int SERVICE_NOT_FOUND = 15003;
    public static final int LISTEN_FAILED = 15004;
    public static final int CHANNEL_NOT_FOUND = 15005;
    public static final int SERVICE_EXISTS = 15006;
    public static final int LOCAL_REJECT = 15016;

    private ErrorCodeInfoManager() {
    }

    public static String getErrMsg(Context context, int errorCode) {
        switch (errorCode) {
            case 0:
                return "success";
            case 1:
                return "rejected by peer";
            case DEVICE_NOT_FOUND:
                return "device not found";
            case CONNECT_FAILED:
                return "connect to device failed";
            case SERVICE_NOT_FOUND:
                return "service not found";
            case LISTEN_FAILED:
                return "listen on local port failed";
            case CHANNEL_NOT_FOUND:
                return "channel not found";
            case SERVICE_EXISTS:
                return "service already registered";
            case LOCAL_REJECT:
                return "rejected locally";
            default:
                return "error " + errorCode;
        }
    }
}
