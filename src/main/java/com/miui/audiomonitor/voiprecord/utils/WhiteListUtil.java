/*
 * Tells whether a package name is in a fixed set of apps picked for meeting reminders.
 */
package com.miui.audiomonitor.voiprecord.utils;

import java.util.Set;

public class WhiteListUtil {
    public static final Set<String> WHITE_LIST_MEETING_REMINDER =
            Set.of("com.ss.android.lark", "com.tencent.wework", "com.ss.android.lark.kami",
                    "com.alibaba.android.rimet", "com.tencent.wemeet.app");

    /**
     * Set.of gives an immutable set, and its contains throws NullPointerException for a null name.
     */
    public static boolean isMeetingReminderApp(String packageName) {
        return WHITE_LIST_MEETING_REMINDER.contains(packageName);
    }
}
