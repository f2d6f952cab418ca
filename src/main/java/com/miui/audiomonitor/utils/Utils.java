/*
 * Static helpers that read system properties, global settings and package metadata to decide which
 * device form factor and recording features apply, plus two helpers that show a toast near the top
 * of the screen. isSupportIsLand builds on isSupportAIRecorder. supportPermissionInstruction
 * returns false whenever AI recording is supported, so the permission-instruction path applies
 * only on devices without it.
 */
package com.miui.audiomonitor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.view.Gravity;
import android.widget.Toast;

import com.xiaomi.xms.ai.recorder.AIRecorderManager;

import miui.os.Build;
import miui.util.FeatureParser;

public class Utils {
    /**
     * Values compared against the device_posture global setting and the display-type property in
     * the fold checks below.
     */
    private static final int POSTURE_FOLD_CLOSED = 1;
    private static final int DISPLAY_TYPE_FOLD = 2;
    private static final int POSTURE_FOLD_OPENED = 3;

    private Utils() {
    }

    public static boolean isUseVoipAssistant() {
        return SystemProperties.getBoolean("ro.vendor.audio.voip.assistant", false);
    }

    public static boolean isMiuiKaraokeShow() {
        return SystemProperties.getBoolean("ro.vendor.audio.miui.karaoke.show", true);
    }

    public static boolean isMiuiKaraokeTencentShow() {
        return SystemProperties.getBoolean("ro.vendor.audio.miui.karaoke.tencent.show", true);
    }

    public static void showToastTop(Context mContext, int msg, int timeLength) {
        Toast t = Toast.makeText(mContext, msg, timeLength);
        // Pins the toast to the top edge, 300 pixels down and not shifted sideways; the String
        // overload below does the same.
        t.setGravity(Gravity.TOP, 0, 300);
        t.show();
    }

    public static void showToastTop(Context mContext, String msg, int timeLength) {
        Toast t = Toast.makeText(mContext, msg, timeLength);
        t.setGravity(Gravity.TOP, 0, 300);
        t.show();
    }

    public static boolean supportPermissionInstruction(Context context) {
        // Returns false for a null context or when AI recording is supported. Otherwise it reads a
        // boolean flag from the named package's metadata, and the result is false when that
        // package is missing or has no metadata.
        if (context != null && !isSupportAIRecorder(context)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.lbe.security.miui", PackageManager.GET_META_DATA);
                if (packageInfo.applicationInfo.metaData == null) {
                    return false;
                }
                return packageInfo.applicationInfo.metaData.getBoolean("miui.supportPermissionInstruction", false);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static boolean isMipadDevice() {
        return Build.IS_TABLET;
    }

    public static boolean isFoldDevice(ContentResolver contentResolver) {
        int displayType = SystemProperties.getInt("persist.sys.muiltdisplay_type", 0);
        int posture = android.provider.Settings.Global.getInt(contentResolver, "device_posture", 0);

        // Both values must match. For example, display type 2 with posture 3 gives true, while
        // display type 2 with posture 1 gives false.
        if (DISPLAY_TYPE_FOLD == displayType && POSTURE_FOLD_OPENED == posture) {
            return true;
        }
        return false;
    }

    public static boolean isFlipDevice() {
        // The property defaults to 1 when unset, so only an explicit value of 4 marks a flip
        // device.
        return SystemProperties.getInt("persist.sys.multi_display_type", 1) == 4;
    }

    public static boolean isPostureClose(ContentResolver contentResolver) {
        // A missing setting reads as 0, which is not the closed value 1, so the result is false.
        return android.provider.Settings.Global.getInt(contentResolver, "device_posture", 0) == POSTURE_FOLD_CLOSED;
    }

    public static boolean isSupportAIRecorder(Context context) {
        // Delegates to the AI recorder SDK singleton's capability check for this context.
        if (AIRecorderManager.instance.isSupportAICapability(context)) {
            return true;
        }

        return false;
    }

    public static boolean isSupportIsLand(Context context) {
        // All three must hold; short-circuit evaluation means the island property and the feature
        // flag are read only when AI recording is supported.
        return isSupportAIRecorder(context)
            && miuix.core.util.SystemProperties.getBoolean("persist.sys.feature.island", false)
            && FeatureParser.getBoolean("support_voip_record", false);
    }
}
