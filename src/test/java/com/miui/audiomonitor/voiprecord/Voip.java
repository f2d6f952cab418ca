/*
 * Shared helpers for the VoIP recording tests, all working on the one Robolectric application. A
 * test usually calls device, then data to preset preferences, then inCall to put the VoIP app in
 * front with an active recording, then callRecorded. callRecorded sends the app's broadcast and
 * turns the service start it causes into a live ServiceController. startRequested reuses a
 * controller, so later starts reach the same service instance. idle and await advance the paused
 * main looper, which posted and delayed work needs in order to run.
 */
package com.miui.audiomonitor.voiprecord;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.miui.audiomonitor.host.Host;
import com.miui.audiomonitor.host.SensorMonitorHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests of the VoIP recording jobs do as the host and the user. */
final class Voip {
    static final String WECHAT = "com.tencent.mm";
    /**
     * The call activity that inCall brings to the front for WECHAT.
     */
    static final String WECHAT_CALL = "com.tencent.mm.plugin.voip.ui.VideoActivity";

    private Voip() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device: the other apps installed, the app holding its manifest permissions, in CN. */
    static void device() throws Exception {
        Host.installApps(app());
        // Grants every permission the app's manifest requests, so permission checks in the code
        // under test see them as held.
        shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSystemProperties.override("ro.miui.region", "CN");
    }

    /** Key-value pairs into the app's "data" preferences, as the settings pages store them. */
    static void data(String... keyValues) {
        SharedPreferences.Editor editor = app().getSharedPreferences("data", 0).edit();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key. commit writes synchronously, so the values are readable as soon as this
        // returns.
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    static String data(String key) {
        // Returns null when the key was never stored.
        return app().getSharedPreferences("data", 0).getString(key, null);
    }

    /** The VoIP app in front, recording from VOICE_COMMUNICATION. */
    static ShadowAudioManager inCall(String pkg, String activity) {
        SensorMonitorHost.bringToFront(app(), new ComponentName(pkg, activity));
        // The communication mode is set together with the recording entry, so both signals of a
        // call are present.
        app().getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_COMMUNICATION);
        AudioFormat format = new AudioFormat.Builder().setSampleRate(16000).build();
        // One recording session from pkg with source 7, VOICE_COMMUNICATION, at 16000 Hz for both
        // formats. The remaining arguments are fixed values.
        AudioRecordingConfiguration call = new AudioRecordingConfiguration(10100, 1, 7, format, format, 1, pkg, 1,
                false, 7, new AudioEffect.Descriptor[0], new AudioEffect.Descriptor[0]);
        ShadowAudioManager audio = shadowOf(app().getSystemService(AudioManager.class));
        // false replaces the list without calling the recording callbacks, unlike the tests that
        // later pass true to signal a change.
        audio.setActiveRecordingConfigurations(List.of(call), false);
        return audio;
    }

    static Intent stateChange(int state, String pkg) {
        return new Intent("miui.media.AUDIO_VOIP_RECORD_STATE_CHANGED_ACTION")
                .putExtra("state", state).putExtra("pkg", pkg).putExtra("source", 7);
    }

    /** The VoIP app's broadcast that it records the call, and the service it starts, a second on. */
    static ServiceController<MiuiVoipRecorderService> callRecorded(String pkg) {
        // The broadcast reaches the app's receiver only when the looper runs, which
        // startRequested's first idle does.
        app().sendBroadcast(stateChange(3, pkg));
        ServiceController<MiuiVoipRecorderService> service = startRequested(null);
        // One second of looper time lets delayed steps, such as showing the window and starting
        // the file, run before the caller checks them.
        idle(1000);
        return service;
    }

    /** Starts or restarts the service with the intent that the app asked for. */
    static ServiceController<MiuiVoipRecorderService> startRequested(ServiceController<MiuiVoipRecorderService> service) {
        // Idling first lets the receiver or callback run and ask for the start.
        idle(0);
        Intent intent;
        // Skips queued intents for other services. If no matching intent is queued,
        // getNextStartedService returns null and the loop throws NullPointerException.
        do {  // Robolectric lists bound services too
            intent = shadowOf(app()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(MiuiVoipRecorderService.class.getName()));
        if (service == null) {
            service = Robolectric.buildService(MiuiVoipRecorderService.class, intent).create();
        }
        // withIntent swaps in the newest intent so onStartCommand receives it; the startId is
        // always 1.
        return service.withIntent(intent).startCommand(0, 1);
    }

    static void idle(long millis) {
        // idleFor moves the paused looper's clock forward by millis and runs everything that
        // becomes due; with 0 it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<View> windows() {
        // The views added through WindowManager, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 20 ms sleeps, about four seconds in all, idling the looper
        // each time so main-thread work can progress. The final assert fails if the condition
        // still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }
}
