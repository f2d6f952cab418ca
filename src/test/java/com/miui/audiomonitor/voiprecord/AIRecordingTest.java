/*
 * Drives MiuiVoipRecorderService's AI window path end to end through the Voip helpers. The setup
 * is a device with the WeChat call in front and recording switched on in the "data" preferences,
 * followed by the app's state-3 broadcast. The test then checks the AIRecorderLayout window, the
 * recording file, the provider's record status and the final hand-over into Recordings.NOTIFIED.
 * Separate cases cover the recorder connection's disconnect callbacks and AIRecorderViewManager's
 * listener registration.
 */
package com.miui.audiomonitor.voiprecord;

import static com.miui.audiomonitor.voiprecord.Voip.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.miui.audiomonitor.host.SoundRecorderHost;
import com.miui.audiomonitor.voiprecord.view.AIRecorderLayout;
import com.miui.audiomonitor.voiprecord.view.AIRecorderViewManager;
import com.xiaomi.xms.ai.recorder.AIRecorderServiceConnection;
import com.xiaomi.xms.ai.recorder.callback.AIRecorderServiceStateCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import miui.provider.Recordings;

@RunWith(RobolectricTestRunner.class)
public class AIRecordingTest {
    @After
    public void forgetRecordings() {
        // The recorder's list and folder are static, so they outlive each test of this class.
        Recordings.NOTIFIED.clear();
        // listFiles returns null when the folder does not exist, so the loop checks for null
        // before reading the length.
        File[] recordings = new File(Recordings.APP_RECORD_DIR).listFiles();
        for (int i = 0; recordings != null && i < recordings.length; i++) {
            recordings[i].delete();
        }
    }

    @Test
    public void aiWindowRecordsThroughSoundRecorderUntilStateOne() throws Exception {
        device();
        data("persist.sys.voip_record.open", "true", WECHAT, "true", "persist.sys.voip_record.always_on", "true");
        inCall(WECHAT, WECHAT_CALL);

        ServiceController<MiuiVoipRecorderService> service = callRecorded(WECHAT);

        // The AI window is the first and only view added through the WindowManager.
        View window = windows().get(0);
        assertTrue(window instanceof AIRecorderLayout);
        assertEquals(View.VISIBLE, window.getVisibility());
        // The first file in the folder is the recording, which relies on forgetRecordings emptying
        // the folder after each test.
        File file = new File(Recordings.APP_RECORD_DIR).listFiles()[0];
        // The file can still be empty right after the start, so await keeps idling the looper
        // until bytes appear.
        await(() -> file.length() > 0);
        assertEquals("true", recordStatus());

        // After the state-1 broadcast, the service asks to be started again; only once that start
        // is delivered to the same controller does it stop itself.
        app().sendBroadcast(stateChange(1, WECHAT));
        startRequested(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        await(() -> Recordings.NOTIFIED.size() == 1);
        // Each notified entry begins with the file path and a space, so this prefix ties the entry
        // to this test's recording.
        assertTrue(Recordings.NOTIFIED.get(0).startsWith(file.getPath() + " "));
        assertEquals("false", recordStatus());
    }

    @Test
    public void recorderLostWhileRecordingStillHandsOverTheRecording() throws Exception {
        device();
        data("persist.sys.voip_record.open", "true", WECHAT, "true", "persist.sys.voip_record.always_on", "true");
        inCall(WECHAT, WECHAT_CALL);
        ServiceController<MiuiVoipRecorderService> service = callRecorded(WECHAT);
        assertEquals("true", recordStatus());

        // What the connection tells its listeners when SoundRecorder's service goes away.
        for (AIRecorderServiceStateCallback callback : AIRecorderServiceConnection.stateCallbacks) {
            // Every registered listener is called with SoundRecorderHost.RECORD_SERVICE, so any
            // listener that filters on the component still reacts.
            callback.onServiceDisconnected(SoundRecorderHost.RECORD_SERVICE);
        }
        idle(0);
        // The service is stopped from outside through stopService, not by itself, yet the
        // recording still reaches NOTIFIED after destroy.
        assertEquals(MiuiVoipRecorderService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        await(() -> Recordings.NOTIFIED.size() == 1);
    }

    @Test
    public void windowShownAgainAfterDestroyListensToTheRecorderAgain() throws Exception {
        device();
        AIRecorderViewManager manager = new AIRecorderViewManager(app());
        // The count is taken after construction. It must be the same after destroy and showLayout,
        // so a window shown again is neither left unregistered nor registered twice.
        int listening = AIRecorderServiceConnection.stateCallbacks.size();
        manager.destroy();
        manager.showLayout();
        assertEquals(listening, AIRecorderServiceConnection.stateCallbacks.size());
        manager.destroy();
    }

    static String recordStatus() {
        // Reads the RecordStatus column of the first row as the string "true" or "false";
        // VoipContentProviderTest uses it too. A null or empty cursor fails the test.
        try (Cursor cursor = app().getContentResolver().query(
                Uri.parse("content://com.miui.audiomonitor/recordstatus"), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("RecordStatus"));
        }
    }
}
