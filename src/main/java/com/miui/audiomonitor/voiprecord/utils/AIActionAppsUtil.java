/*
 * Tells whether a package name is one of eight built-in messaging and meeting apps, using an
 * exact, case-sensitive match; a null or unlisted name gives false.
 */
package com.miui.audiomonitor.voiprecord.utils;

public class AIActionAppsUtil {
    private static final String[] sPakages = new String[]{
            "com.tencent.mm", // wechat
            "com.ss.android.lark", // feishu
            "com.tencent.mobileqq", // QQ
            "com.tencent.wework",// 企业微信
            "com.tencent.tim", // Tim
            "com.ss.android.lark.kami", // 小米办公
            "com.alibaba.android.rimet", // 钉钉
            "com.tencent.wemeet.app"// 腾讯会议
    };

    public static boolean isAIActionSupportedApp(String pkgName) {
        for (String pkg : sPakages) {
            if (pkg.equals(pkgName))
                return true;
        }

        return false;
    }
}
