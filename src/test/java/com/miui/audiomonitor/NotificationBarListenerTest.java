/*
 * Checks that a call notification, posted by the package set as the active player, puts its
 * content title into the recording file name, and that removing the notification takes the title
 * back out.
 */
package com.miui.audiomonitor;

import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;
import com.miui.audiomonitor.voiprecord.utils.CloudControlUtil;
import com.miui.audiomonitor.voiprecord.utils.FileNameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NotificationBarListenerTest {
    @Test
    public void callNotificationNamesTheOtherPartyInTheRecordingFile() {
        // Before the listener is created, a region is set, cloud data is loaded and
        // activePlayerPkgName is set to the package that posts below.
        ShadowSystemProperties.override("ro.miui.region", "CN");
        CloudControlUtil.initCloudData(RuntimeEnvironment.getApplication());
        MiuiVoipRecorderService.activePlayerPkgName = "com.tencent.mm";
        NotificationBarListener listener = Robolectric.setupService(NotificationBarListener.class);
        Notification call = new Notification.Builder(RuntimeEnvironment.getApplication(), "calls")
                .setContentTitle("Alice").build();
        // Posted under that same package, with id 1, uid 10100 and the current user.
        StatusBarNotification posted = new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null,
                10100, 0, call, Process.myUserHandle(), null, 0);

        listener.onNotificationPosted(posted);
        // getFileName(true) is read once after posting and again after removal. The part before
        // the underscore gains the title, then loses it.
        assertTrue(new File(FileNameUtil.getFileName(true)).getName().startsWith("WeChatRecording Alice_"));
        listener.onNotificationRemoved(posted);
        assertTrue(new File(FileNameUtil.getFileName(true)).getName().startsWith("WeChatRecording_"));
    }
}
