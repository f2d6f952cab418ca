/*
 * With soundrecorder.ai_capability off, the recorded-call broadcast makes MiuiVoipRecorderService
 * show VoipRecorderLayout instead of the AI window, run in the foreground and write one
 * WeChatRecording_ file. The test then empties AudioManager's recording list, which makes the
 * service stop itself, and checks the hand-over to Recordings.NOTIFIED and the file's first two
 * bytes.
 */
package com.miui.audiomonitor.voiprecord;

import static com.miui.audiomonitor.voiprecord.Voip.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.miui.audiomonitor.voiprecord.view.VoipRecorderLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import miui.provider.Recordings;

@RunWith(RobolectricTestRunner.class)
public class LegacyRecordingTest {
    @Test
    public void broadcastShowsTheWindowThatRecordsTheCallUntilTheAppStopsRecording() throws Exception {
        device();
        ShadowSystemProperties.override("soundrecorder.ai_capability", "false");
        data("persist.sys.voip_record.open", "true", WECHAT, "true", "persist.sys.voip_record.always_on", "true");
        ShadowAudioManager audio = inCall(WECHAT, WECHAT_CALL);

        ServiceController<MiuiVoipRecorderService> service = callRecorded(WECHAT);

        View window = windows().get(0);
        assertTrue(window instanceof VoipRecorderLayout);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        File[] files = new File(Recordings.APP_RECORD_DIR).listFiles();
        // Exactly one file may exist, so the legacy path writes a single recording per call.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("WeChatRecording_"));
        // The test waits until more than 7 bytes are written, so the byte check at the end reads
        // data written by the recorder.
        await(() -> files[0].length() > 7);

        // An empty list passed with true tells the recording callbacks that WeChat no longer
        // records.
        audio.setActiveRecordingConfigurations(List.of(), true);
        idle(0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        await(() -> Recordings.NOTIFIED.size() == 1);
        assertTrue(Recordings.NOTIFIED.get(0).startsWith(files[0].getPath() + " "));
        try (FileInputStream in = new FileInputStream(files[0])) {
            // The file must start with the byte 0xFF followed by 0xF1.
            assertEquals(0xFF, in.read());
            assertEquals(0xF1, in.read());
        }
    }
}
