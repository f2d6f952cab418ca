package com.miui.audiomonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.service.notification.NotificationListenerService;

import com.miui.audiomonitor.NotificationBarListener;
import com.miui.permcenter.permissions.SystemAppPermissionDialogActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's part for VoIP recording: the securitycenter app with its permission declaration page,
 * the system's binding of the app's notification listener (the app has notification access), and a
 * microphone that gives silence in real time.
 */
public final class VoipRecordHost {
    public static final ComponentName DECLARE_PAGE = new ComponentName("com.miui.securitycenter",
            SystemAppPermissionDialogActivity.class.getName());

    private VoipRecordHost() {
    }

    public static void install(Application app) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(DECLARE_PAGE);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(DECLARE_PAGE,
                new IntentFilter("miui.intent.action.SYSTEM_PERMISSION_DECLARE"));
        NotificationBarListener listener = Robolectric.setupService(NotificationBarListener.class);
        Intent bind = new Intent().setClassName(app, NotificationBarListener.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE)));
        ShadowAudioRecord.setSourceProvider(VoipRecordHost::microphone);
    }

    private static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        int bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2;
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(size * 1000L / bytesPerSecond);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }
}
