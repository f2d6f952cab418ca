package com.miui.audiomonitor.voiprecord;

import static com.miui.audiomonitor.voiprecord.Voip.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.miui.audiomonitor.VoipRecordSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class VoipContentProviderTest {
    @Test
    public void toolboxStartsAndStopsTheRecordingThroughTheGate() throws Exception {
        device();
        inCall(WECHAT, WECHAT_CALL);

        // Before consent, start returns -103 and opens the gate with state 6.
        assertEquals(-103, call("start"));
        VoipRecordSettingsActivity gate = gate(6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm asks for the service to start, and startRequested builds the service from
        // that request.
        ServiceController<MiuiVoipRecorderService> service = startRequested(null);
        idle(1000);
        assertTrue(gate.isFinishing());
        assertEquals("true", AIRecordingTest.recordStatus());
        // While recording, thisMomentStatus reports 102 and a second start returns -10.
        assertEquals(102, call("thisMomentStatus"));
        assertEquals(-10, call("start"));

        ContentValues values = new ContentValues();
        values.put("pkg", WECHAT);
        values.put("recordstatus", "false");
        // The update changes exactly one row and opens the gate with state 7. The service's next
        // start then stops it, after which the status reads 101.
        assertEquals(1, app().getContentResolver().update(Uri.parse("content://com.miui.audiomonitor/recordstatus"), values, null, null));
        gate(7);
        startRequested(service);
        idle(1000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(101, call("thisMomentStatus"));
    }

    @Test
    public void callNeedsTheAiRecorderAndAVoipCallOfAnAiActionApp() throws Exception {
        device();
        ShadowSystemProperties.override("soundrecorder.ai_capability", "false");
        // With the AI capability off and no call in front, start returns -11 and status -1.
        assertEquals(-11, call("start"));
        assertEquals(-1, call("thisMomentStatus"));
        ShadowSystemProperties.override("soundrecorder.ai_capability", "true");
        // With AI on but no call, stop returns -11 too, and a call in com.whatsapp changes neither
        // result.
        assertEquals(-11, call("stop"));
        inCall("com.whatsapp", "com.whatsapp.voipcalling.VoipActivityV2");
        assertEquals(-11, call("start"));
        assertEquals(-1, call("thisMomentStatus"));
        inCall(WECHAT, WECHAT_CALL);
        // Only with WeChat's call does stop return -10 and status 101, while pause still returns
        // -1.
        assertEquals(-10, call("stop"));
        assertEquals(101, call("thisMomentStatus"));
        assertEquals(-1, call("pause"));
    }

    /**
     * Puts the action name inside the fixed type string and returns target_code from the result
     * bundle; a null bundle throws.
     */
    private static int call(String action) {
        Bundle extras = new Bundle();
        extras.putString("type", "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.audiomonitor/voipRecord/" + action + "]:0:1.0");
        return app().getContentResolver().call(Uri.parse("content://com.miui.audiomonitor"), "action", null, extras)
                .getInt("target_code");
    }

    private static VoipRecordSettingsActivity gate(int state) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Each gate intent must carry the expected state and WeChat's package. The activity is set
        // up fully so that its dialog exists for the caller.
        assertEquals(state, intent.getIntExtra("state", 0));
        assertEquals(WECHAT, intent.getStringExtra("pkg"));
        return Robolectric.buildActivity(VoipRecordSettingsActivity.class, intent).setup().get();
    }
}
