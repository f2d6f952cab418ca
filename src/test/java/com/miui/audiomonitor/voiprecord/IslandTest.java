/*
 * Covers the island meeting reminder for the FEISHU package. @Before puts a meeting activity in
 * call with the island and voip record features on, and sends the recorded-call broadcast, which
 * posts notification 2. That notification's extras carry a JSON focus param and a bundle of
 * actions. Firing the enable action opens VoipRecordSettingsActivity, whose privacy dialog confirm
 * turns recording on for the package. Firing cancel stores the opt-out, shows a toast and stops
 * the service. Unlike the other tests, no recording preferences are preset, so the reminder is
 * what leads to recording.
 */
package com.miui.audiomonitor.voiprecord;

import static com.miui.audiomonitor.voiprecord.Voip.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.VoipRecordSettingsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import miui.provider.Recordings;

@RunWith(RobolectricTestRunner.class)
public class IslandTest {
    private static final String FEISHU = "com.ss.android.lark";
    private ServiceController<MiuiVoipRecorderService> mService;

    @Before
    public void meetingReminder() throws Exception {
        device();
        ShadowSystemProperties.override("persist.sys.feature.island", "true");
        ShadowSystemProperties.override("feature.support_voip_record", "true");
        inCall(FEISHU, "com.ss.android.vc.meeting.module.multi.ByteRTCMeetingActivity");
        mService = callRecorded(FEISHU);
    }

    @Test
    public void reminderLeadsThroughConsentToRecordingTheMeeting() throws Exception {
        // The reminder is notification id 2, and the fields checked sit in the param_v2 object
        // inside the miui.focus.param JSON.
        Notification reminder = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(2);
        JSONObject param = new JSONObject(reminder.extras.getString("miui.focus.param")).getJSONObject("param_v2");
        assertTrue(param.getBoolean("islandFirstFloat"));
        assertEquals(app().getString(R.string.record_meeting_card_title), param.getJSONObject("iconTextInfo").getString("title"));
        // Posting the reminder counts it once under key_remind_times in the "data" preferences.
        assertEquals(1, app().getSharedPreferences("data", 0).getInt("key_remind_times", 0));

        action(reminder, "miui.focus.action_enable");
        // The enable action starts the consent activity and removes the reminder.
        Intent gateIntent = shadowOf(app()).getNextStartedActivity();
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(2));
        VoipRecordSettingsActivity gate = Robolectric.buildActivity(VoipRecordSettingsActivity.class, gateIntent).setup().get();
        assertEquals(app().getString(R.string.record_meeting_privacy_policy_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming writes "true" under the package name, the same per-app switch that the other
        // tests preset through data.
        assertEquals("true", data(FEISHU));
        // The service then asks to be started again. startRequested delivers that request to the
        // same controller, and the recording begins after a one-second advance.
        startRequested(mService);
        idle(1000);

        File file = new File(Recordings.APP_RECORD_DIR).listFiles()[0];
        await(() -> file.length() > 0);
        // The end follows the same stop path as AIRecordingTest: a state-1 broadcast, the restart
        // request, destroy, then the file handed to NOTIFIED.
        app().sendBroadcast(stateChange(1, FEISHU));
        startRequested(mService);
        mService.destroy();
        await(() -> Recordings.NOTIFIED.size() == 1);
    }

    @Test
    public void cancelOnTheReminderStopsRemindingAndEndsTheService() throws Exception {
        // The reminder posted in @Before is cancelled before any recording has started.
        action(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(2), "miui.focus.action_cancel");

        assertEquals("disable", data("key_cancel_remind_status"));
        assertEquals(app().getString(R.string.turn_on_in_settings_toast), ShadowToast.getTextOfLatestToast());
        // Here the service is stopped from outside through stopService rather than by itself.
        assertEquals(MiuiVoipRecorderService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        mService.destroy();
    }

    private static void action(Notification notification, String key) throws Exception {
        // Each action is a Parcelable stored under its action name in the miui.focus.actions
        // bundle. Sending its PendingIntent and then idling runs whatever the intent targets.
        Notification.Action action = notification.extras.getBundle("miui.focus.actions").getParcelable(key);
        action.actionIntent.send();
        idle(0);
    }
}
