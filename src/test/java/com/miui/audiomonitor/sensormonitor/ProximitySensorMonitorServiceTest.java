/*
 * Checks, under Robolectric, how ProximitySensorMonitorService reacts to the app in front and to
 * which apps record audio. It judges the service only by the "setSensorDisableApp" and
 * "removeSensorDisableApp" lines it logs under its TAG. setUp installs the host's apps plus two
 * packages flagged as games. Each test then starts the service with a package and state 3, moves
 * activities to the front through SensorMonitorHost, or replaces AudioManager's active recording
 * list, and compares the full ordered list of sensor calls logged so far. tearDown destroys
 * mService, so every test must call start first or tearDown throws on null.
 */
package com.miui.audiomonitor.sensormonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Looper;

import com.miui.audiomonitor.host.Host;
import com.miui.audiomonitor.host.SensorMonitorHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ProximitySensorMonitorServiceTest {
    /**
     * Two game activities in separate packages, so moving from one to the other changes the front
     * app without ever leaving a game.
     */
    private static final ComponentName GAME = new ComponentName("com.example.game", "com.example.game.Main");
    private static final ComponentName OTHER_GAME = new ComponentName("com.example.other", "com.example.other.Main");
    private Application mApp;
    private ServiceController<ProximitySensorMonitorService> mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Host.installApps(mApp);
        for (ComponentName activity : List.of(GAME, OTHER_GAME)) {
            PackageInfo game = new PackageInfo();
            game.packageName = activity.getPackageName();
            game.applicationInfo = new ApplicationInfo();
            game.applicationInfo.packageName = activity.getPackageName();
            // FLAG_IS_GAME is the only thing that sets these two packages apart from the host's
            // other installed apps, so every game case in these tests rests on this flag.
            game.applicationInfo.flags = ApplicationInfo.FLAG_IS_GAME;
            shadowOf(mApp.getPackageManager()).installPackage(game);
        }
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    @Test
    public void aGameInFrontTurnsTheSensorOffForTheRecordingVoipAppUntilItLeaves() {
        start("com.tencent.mm");
        // A start with no game in front logs no sensor call at all.
        assertEquals(List.of(), sensorCalls());

        SensorMonitorHost.bringToFront(mApp, GAME);
        assertEquals(List.of("setSensorDisableApp com.tencent.mm"), sensorCalls());

        SensorMonitorHost.bringToFront(mApp, SensorMonitorHost.HOME);
        // Only the move to HOME ends the disable, and the remove names the same package that the
        // set did.
        assertEquals(List.of("setSensorDisableApp com.tencent.mm", "removeSensorDisableApp com.tencent.mm"),
                sensorCalls());
    }

    @Test
    public void leavingASecondGameForHomeTurnsTheSensorBackOn() {
        start("com.tencent.mm");
        SensorMonitorHost.bringToFront(mApp, GAME);
        // Going from one game straight to another must log neither a second set nor an early
        // remove.
        SensorMonitorHost.bringToFront(mApp, OTHER_GAME);
        SensorMonitorHost.bringToFront(mApp, SensorMonitorHost.HOME);
        assertEquals(List.of("setSensorDisableApp com.tencent.mm", "removeSensorDisableApp com.tencent.mm"),
                sensorCalls());
    }

    @Test
    public void onlyMonitoredRecordingAppsAreDisabledAndTheServiceEndsWhenNoneRecords() {
        SensorMonitorHost.bringToFront(mApp, GAME);
        // The game is already in front before the service starts, yet a start for com.example.voip
        // logs nothing.
        start("com.example.voip");
        assertEquals(List.of(), sensorCalls());

        // Each call replaces the whole recording list; both packages record here, but only
        // com.tencent.wework is disabled.
        record("com.tencent.wework", "com.example.voip");
        assertEquals(List.of("setSensorDisableApp com.tencent.wework"), sensorCalls());
        assertFalse(shadowOf(mService.get()).isStoppedBySelf());

        // Once only com.example.voip records, the sensor comes back for wework and the service
        // stops itself.
        record("com.example.voip");
        assertEquals(List.of("setSensorDisableApp com.tencent.wework", "removeSensorDisableApp com.tencent.wework"),
                sensorCalls());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    private void start(String pkg) {
        // The intent carries the package under "pkg" and state 3. create followed by one
        // startCommand with startId 1 runs the service's start path at once on the test thread.
        mService = Robolectric.buildService(ProximitySensorMonitorService.class,
                new Intent().putExtra("pkg", pkg).putExtra("state", 3)).create().startCommand(0, 1);
    }

    /** The packages now recording, as AudioManager reports them to its recording callbacks. */
    private void record(String... pkgs) {
        // Session ids are 1, 2, 3 and so on, by position in pkgs, so each configuration is
        // distinct.
        ShadowAudioManager audio = shadowOf(mApp.getSystemService(AudioManager.class));
        List<AudioRecordingConfiguration> configs = new ArrayList<>();
        for (String pkg : pkgs) {
            configs.add(audio.createActiveRecordingConfiguration(configs.size() + 1,
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, pkg));
        }
        // Passing true makes the shadow call the registered recording callbacks. Idling the main
        // looper then runs any work those callbacks queued before the next assertion.
        audio.setActiveRecordingConfigurations(configs, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sensorCalls() {
        // ShadowLog keeps every line logged during the test, so each assertion sees the whole
        // history so far, in order. The regex drops all other messages under the same tag.
        return ShadowLog.getLogsForTag(ProximitySensorMonitorService.TAG).stream()
                .map(log -> log.msg).filter(msg -> msg.matches("(set|remove)SensorDisableApp .*"))
                .collect(Collectors.toList());
    }
}
