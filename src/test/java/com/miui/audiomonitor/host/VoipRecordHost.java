/*
 * Prepares the VoIP-recording setup. It registers the permission declaration page for its action,
 * creates the app's notification listener once, and makes binds to that listener return this
 * instance's binder, as the system does for a listener that has access.
 */
package com.miui.audiomonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;

import com.miui.audiomonitor.NotificationBarListener;
import com.miui.permcenter.permissions.SystemAppPermissionDialogActivity;

import org.robolectric.Robolectric;

/**
 * The host's part for VoIP recording: the securitycenter app with its permission declaration page,
 * and the system's binding of the app's notification listener (the app has notification access).
 */
public final class VoipRecordHost {
    public static final ComponentName DECLARE_PAGE = new ComponentName("com.miui.securitycenter",
            SystemAppPermissionDialogActivity.class.getName());

    private VoipRecordHost() {
    }

    public static void install(Application app) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(DECLARE_PAGE);
        // Lets a package-manager query for this action find the page.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(DECLARE_PAGE,
                new IntentFilter("miui.intent.action.SYSTEM_PERMISSION_DECLARE"));
        // setupService creates the listener, and the binder below comes from this same instance,
        // so a bind reaches the object created here.
        NotificationBarListener listener = Robolectric.setupService(NotificationBarListener.class);
        Intent bind = new Intent().setClassName(app, NotificationBarListener.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE)));
    }
}
