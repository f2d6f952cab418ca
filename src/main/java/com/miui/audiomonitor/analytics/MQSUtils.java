/*
 * Sends one analytics event. track fills a package name into a JSON template, such as the two
 * constants here, and passes the resulting string through reflection to miuiXlogSend on a new
 * android.media.MiuiXlog instance. Every failure, including a missing class or method, is printed
 * and swallowed.
 */
package com.miui.audiomonitor.analytics;

import android.util.Slog;

import java.lang.reflect.Method;

public class MQSUtils {
    public static final String VOICEPRINT_NOISE_REDUCTION = "{\"name\":\"voiceprint_noise_reduction\",\"audio_event\":{\"app_name\":\"%s\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}";
    public static final String VOIP_RECORD = "{\"name\":\"voip_record\",\"audio_event\":{\"voip_record_package\":\"%s\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}";
    private static final String TAG = "MQSUtils";

    private MQSUtils() {
    }

    public static void track(String moduleName, String packageName) {


        Slog.d(TAG, "moduleName: " + moduleName + "package name: " + packageName);
        try {
            Class<?> logClazz = Class.forName("android.media.MiuiXlog");
            Object classLog = logClazz.newInstance();
            Method miuiXLogSend = logClazz.getDeclaredMethod("miuiXlogSend", String.class);
            // moduleName is the format string, so callers pass one of the templates above; its
            // single %s receives packageName, and the call's integer result is only logged.
            int result = (Integer) miuiXLogSend.invoke(classLog, String.format(moduleName, packageName));
            Slog.d(TAG, "result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
