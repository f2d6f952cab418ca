/*
 * Shortens paths for log output.
 */
package com.android.soundrecorder.ai.base.utils;

public class SensitiveInfoUtils {
    /**
     * Masks a path for logs: only its last segment stays readable.
     */
    public static String sensitiveInfo(String info) {
        if (info == null) {
            return null;
        }
        int slash = info.lastIndexOf('/');
        return slash < 0 ? info : "***" + info.substring(slash);
    }
}
