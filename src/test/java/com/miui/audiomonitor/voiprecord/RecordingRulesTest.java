/*
 * Checks which start requests MiuiVoipRecorderService accepts, starting the service directly with
 * stateChange intents rather than broadcasts. Each test begins with WeChat's call in front and
 * recording. It then sets "data" preferences and system properties and starts the service with a
 * given state, package and source. Finally it checks whether the service stopped itself, which
 * windows exist, which package is held in activePlayerPkgName and which activity was opened.
 */
package com.miui.audiomonitor.voiprecord;

import static com.miui.audiomonitor.voiprecord.Voip.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.miui.audiomonitor.VoipRecordSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {
    private static final String QQ = "com.tencent.mobileqq";

    @Before
    public void setUp() throws Exception {
        device();
        inCall(WECHAT, WECHAT_CALL);
    }

    @Test
    public void refusedRequestsStopTheServiceBeforeAnyWindow() {
        data("persist.sys.voip_record.open", "true", WECHAT, "true");
        // Even with both switches on, a request with state 1 is refused at once.
        assertStopsAtOnce(1);
        // With WeChat's own switch off, state 3 is refused although the global switch stays on.
        data(WECHAT, "false");
        assertStopsAtOnce(3);
        // BlockList entries end with ';', and WeChat listed there is refused.
        data(WECHAT, "true", "BlockList", "com.tencent.mm;");
        assertStopsAtOnce(3);
        // An empty BlockList lets WeChat through again, so the next refusal comes from the
        // property alone.
        data("BlockList", "");
        // soundrecorder.ai_prestate 3 refuses the request, while 5 lets the same state-3 request
        // run without stopping.
        ShadowSystemProperties.override("soundrecorder.ai_prestate", "3");
        assertStopsAtOnce(3);
        ShadowSystemProperties.override("soundrecorder.ai_prestate", "5");
        ServiceController<MiuiVoipRecorderService> service = start(null, 3, WECHAT, 7);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void boundAppKeepsTheServiceAgainstOtherRequests() {
        data("persist.sys.voip_record.open", "true", WECHAT, "true", QQ, "true");
        ServiceController<MiuiVoipRecorderService> service = start(null, 3, WECHAT, 7);
        View window = windows().get(0);
        assertEquals(View.VISIBLE, window.getVisibility());

        // Neither WeChat's state 4 with source 1 nor QQ's state 4 hides the window or changes the
        // bound package. Only WeChat's state 4 with source 7 hides it, and the service keeps
        // running.
        start(service, 4, WECHAT, 1);
        start(service, 4, QQ, 7);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(WECHAT, MiuiVoipRecorderService.activePlayerPkgName);
        start(service, 4, WECHAT, 7);
        assertEquals(View.GONE, window.getVisibility());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void islandAsksForSoundRecorderConsentWhenAllElseIsOn() {
        ShadowSystemProperties.override("persist.sys.feature.island", "true");
        ShadowSystemProperties.override("feature.support_voip_record", "true");
        // Everything else is on and the privacy preference reads "accept", but with
        // soundrecorder.cta_accept false the service opens VoipRecordSettingsActivity with state 6
        // and binds no package.
        ShadowSystemProperties.override("soundrecorder.cta_accept", "false");
        data("persist.sys.voip_record.open", "true", WECHAT, "true", "persist.sys.voip_record.always_on", "true",
                "persist.sys.voip_record_ai.privacy", "accept");
        ServiceController<MiuiVoipRecorderService> service = start(null, 3, WECHAT, 7);

        Intent gate = shadowOf(app()).getNextStartedActivity();
        assertEquals(VoipRecordSettingsActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(6, gate.getIntExtra("state", 0));
        assertEquals("", MiuiVoipRecorderService.activePlayerPkgName);
        service.destroy();
    }

    private static void assertStopsAtOnce(int state) {
        // Each call builds a new service, checks that it stopped itself without adding a window,
        // and destroys it so the next call starts clean.
        ServiceController<MiuiVoipRecorderService> service = start(null, state, WECHAT, 7);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(windows().isEmpty());
        service.destroy();
    }

    private static ServiceController<MiuiVoipRecorderService> start(ServiceController<MiuiVoipRecorderService> service,
            int state, String pkg, int source) {
        // stateChange already puts source 7; putting source again replaces it with the given
        // value.
        Intent intent = stateChange(state, pkg).putExtra("source", source);
        // A null controller means a new service is built and created; otherwise the same instance
        // receives another start, as with repeated startService calls.
        if (service == null) {
            service = Robolectric.buildService(MiuiVoipRecorderService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        // One second of looper time lets delayed steps, such as showing the window, run before the
        // assertions.
        idle(1000);
        return service;
    }
}
