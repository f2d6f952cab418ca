/*
 * Follows the call assistant path with ro.vendor.audio.voip.assistant on. A recorded WeChat call
 * applies an "assistant" state in MiuiStatusBarManager, and clicking its view starts
 * VoipDialogActivity. Choosing the "key_recorder" preference and confirming starts
 * AudioMonitorManagerVoip recording and finishes the dialog. A second later, a "recoding" state is
 * applied. Destroying the service then stops the recorder, clears every status bar state and hands
 * the file to Recordings.NOTIFIED.
 */
package com.miui.audiomonitor.voiprecord;

import static com.miui.audiomonitor.voiprecord.Voip.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.MiuiStatusBarManager;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragmentCompat;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.voiprecord.datacapture.AudioMonitorManagerVoip;
import com.miui.audiomonitor.voiprecord.voipAssistant.VoipDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

import miui.provider.Recordings;

@RunWith(RobolectricTestRunner.class)
public class CallAssistantTest {
    @Test
    public void chipOpensTheDialogWhoseConfirmRecordsTheCall() throws Exception {
        device();
        ShadowSystemProperties.override("ro.vendor.audio.voip.assistant", "true");
        data("persist.sys.voip_record.open", "true", WECHAT, "true");
        inCall(WECHAT, WECHAT_CALL);
        ServiceController<MiuiVoipRecorderService> service = callRecorded(WECHAT);

        // The chip's standard view is applied into a new FrameLayout and clicked there, so the
        // click runs without any real status bar.
        MiuiStatusBarManager.getAppliedStates().get("assistant").getStandardView()
                .apply(app(), new FrameLayout(app())).performClick();
        // The click's start of the dialog is only seen after the looper runs, so idle comes before
        // getNextStartedActivity.
        idle(0);
        Intent dialog = shadowOf(app()).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so its preference fragment
        // exists under R.id.testFragment before the lookup.
        VoipDialogActivity activity = Robolectric.buildActivity(VoipDialogActivity.class, dialog).setup().get();
        PreferenceFragmentCompat options =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.testFragment);
        options.findPreference("key_recorder").performClick();
        activity.confirmClick(null);

        AudioMonitorManagerVoip recorder = AudioMonitorManagerVoip.getInstance(app());
        await(recorder::isRecording);
        // Starting this recording leaves the AudioManager parameter spkrid_recognition at "off".
        assertEquals("off", shadowOf(app().getSystemService(AudioManager.class)).getParameter("spkrid_recognition"));
        assertTrue(activity.isFinishing());
        // The "recoding" state is checked only after the looper is advanced by one second.
        idle(1000);
        assertTrue(MiuiStatusBarManager.getAppliedStates().containsKey("recoding"));

        service.destroy();
        // isRecording is already false right after destroy, but the file hand-over still has to be
        // awaited.
        assertFalse(recorder.isRecording());
        assertTrue(MiuiStatusBarManager.getAppliedStates().isEmpty());
        await(() -> Recordings.NOTIFIED.size() == 1);
    }
}
