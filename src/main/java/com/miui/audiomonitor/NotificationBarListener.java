/*
 * Receives posted and removed notifications from the system and keeps only those from the package
 * named by MiuiVoipRecorderService.activePlayerPkgName.
 */
package com.miui.audiomonitor;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;

/**
 * Watches the notifications of the VoIP app being recorded: the title of its call notification
 * names the other party, which FileNameUtil puts into the recording's file name.
 */
public class NotificationBarListener extends NotificationListenerService {
    /**
     * Shared static state. It holds the last non-null title from that package, or empty after one
     * of its notifications is removed.
     */
    public static String userName = "";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn.getPackageName().equals(MiuiVoipRecorderService.activePlayerPkgName)) {
            CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            // A notification without a title keeps the name from an earlier one.
            if (title != null) {
                userName = title.toString();
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn.getPackageName().equals(MiuiVoipRecorderService.activePlayerPkgName)) {
            // Removing any notification of that package clears the name, even one that did not set
            // it.
            userName = "";
        }
    }
}
