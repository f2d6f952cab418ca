/*
 * Makes the cast service package bindable inside the Robolectric application. Two bind intents
 * share that package and one component and differ only by action, and each action gets its own
 * binder, client or server. install has to run before any app code binds, since a bind whose
 * intent was never registered finds no service.
 */
package com.miui.audiomonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.xiaomi.miplay.cast.CastService;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastOption;

/**
 * The MiPlay cast service app as the host would have it installed: its stand-in
 * (stubs/java/com/xiaomi/miplay/cast/CastService) answers the cast SDK's client and server binds.
 */
public final class CastServiceHost {
    private CastServiceHost() {
    }

    public static void install(Application app) {
        String pkg = MiPlayCastOption.getCastServicePackageName();
        // The package comes from the cast option getter rather than a literal, and the component
        // class is that package plus ".CastService", so both registrations follow whatever the
        // getter returns.
        ComponentName service = new ComponentName(pkg, pkg + ".CastService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage(pkg).setAction(CastService.ACTION_CLIENT), service, CastService.clientBinder());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage(pkg).setAction(CastService.ACTION_SERVER), service, CastService.serverBinder());
    }
}
