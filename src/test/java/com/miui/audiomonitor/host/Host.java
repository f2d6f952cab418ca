/*
 * Registers every other app and device part in one call, so HostRun and tests get the same setup.
 * It must run after the Application exists and before any component of the app starts or binds.
 */
package com.miui.audiomonitor.host;

import android.app.Application;

/**
 * The host's part: the other apps a device would have installed (their stand-ins live in stubs/),
 * registered with Robolectric before a component of this app is started. Used by HostRun and tests.
 */
public final class Host {
    private Host() {
    }

    public static void installApps(Application app) {
        CastServiceHost.install(app);
        VoipRecordHost.install(app);
        SoundRecorderHost.install(app);
        SensorMonitorHost.install(app);
        MicrophoneHost.install(app);
        DistHardwareHost.install(app);
    }
}
