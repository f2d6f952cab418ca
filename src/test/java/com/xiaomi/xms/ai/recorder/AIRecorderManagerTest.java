package com.xiaomi.xms.ai.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.android.soundrecorder.AIRecordProvider;
import com.android.soundrecorder.RequestCtaActivity;
import com.android.soundrecorder.ai.base.config.RecordConfig;
import com.miui.audiomonitor.host.SoundRecorderHost;
import com.xiaomi.xms.ai.recorder.callback.AIRecorderServiceCallback;
import com.xiaomi.xms.ai.recorder.callback.AIRecorderServiceStateCallback;
import com.xiaomi.xms.ai.recorder.interceptor.NotificationInterceptor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AIRecorderManagerTest {
    /**
     * Granted in both recording tests, so that only the notification permission decides whether a
     * start goes through.
     */
    private static final String[] CALL_PERMISSIONS = {"android.permission.RECORD_AUDIO",
            "android.permission.CAPTURE_VOICE_COMMUNICATION_OUTPUT", "android.permission.CALL_AUDIO_INTERCEPTION"};
    /**
     * Each test gets a fresh folder, and its files are deleted when the test ends.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Every test object reads the same static instance rather than building its own manager.
     */
    private final AIRecorderManager mManager = AIRecorderManager.instance;
    /**
     * Holds callback events as strings: "connected", a state number, or "50:" followed by the
     * reported duration in ms. A copy-on-write list lets other threads add events while the test
     * iterates over it.
     */
    private final List<String> mStates = new CopyOnWriteArrayList<>();
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        SoundRecorderHost.install(mApp);
    }

    @Test
    public void supportFollowsRecorderSetting() {
        // The first answer relies on AIRecordProvider's default of true for
        // soundrecorder.ai_capability. The override makes its is_support_ai_capability call return
        // false.
        assertTrue(mManager.isSupportAICapability(mApp));
        ShadowSystemProperties.override("soundrecorder.ai_capability", "false");
        assertFalse(mManager.isSupportAICapability(mApp));
    }

    @Test
    public void preStateAsksConsentOnlyWhereRequired() {
        // The provider reports pre-state 3. With consent refused, the expected value drops to 2.
        // On a phone_global build it is 3 again, so no consent is asked there. With region KR
        // added, the expected value drops back to 2, because CloudServicesProvider answers
        // korea_permission_state from the same refused property.
        ShadowSystemProperties.override("soundrecorder.ai_prestate", "3");
        assertEquals(3, mManager.getAIRecorderPreState(mApp));
        ShadowSystemProperties.override("soundrecorder.cta_accept", "false");
        assertEquals(2, mManager.getAIRecorderPreState(mApp));
        ShadowSystemProperties.override("ro.product.mod_device", "phone_global");
        assertEquals(3, mManager.getAIRecorderPreState(mApp));
        ShadowSystemProperties.override("ro.miui.region", "KR");
        assertEquals(2, mManager.getAIRecorderPreState(mApp));
    }

    @Test
    public void ctaIntentOpensConsentPage() {
        ShadowSystemProperties.override("soundrecorder.cta_accept", "false");
        Intent intent = AIRecorderManager.getRequestCTAIntent();
        ComponentName page = intent.resolveActivity(mApp.getPackageManager());
        assertEquals(RequestCtaActivity.class.getName(), page.getClassName());

        // The activity's onCreate sets soundrecorder.cta_accept to true. With
        // soundrecorder.ai_prestate not overridden, the pre-state becomes AIRecordProvider's
        // default, Code.STATE_ERROR_NONE, which is 1.
        Robolectric.buildActivity(RequestCtaActivity.class, intent).setup();
        assertEquals(1, mManager.getAIRecorderPreState(mApp));
    }

    @Test
    public void recordsMicrophoneIntoConfigFile() throws Exception {
        shadowOf(mApp).grantPermissions(CALL_PERMISSIONS);
        shadowOf(mApp).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Every read fills the requested span with 7 and reports it all as read. Each byte of the
        // written file can therefore be checked, and no read comes back short.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        File file = start();
        assertTrue(mStates.contains("connected"));
        assertTrue(mStates.contains("20"));
        // At 32000 bytes/s the writer reads 3200-byte chunks and paces each to its 100 ms playing
        // time, so 300 ms gives about three chunks.
        Thread.sleep(300);
        mManager.stopRecording();

        byte[] pcm = Files.readAllBytes(file.toPath());
        // At least one full 3200-byte chunk must have reached the file.
        assertTrue(pcm.length >= 3200);
        for (byte b : pcm) {
            assertEquals(7, b);
        }
        // The duration in the state-50 report is bytes * 1000 / 32000. For example, 9600 bytes
        // give 300 ms.
        assertTrue(mStates.contains("50:" + pcm.length * 1000L / 32000));
        // A second stop finds no writer thread in the service, so no second state-50 report may
        // appear.
        mManager.stopRecording();
        assertEquals(1, mStates.stream().filter(s -> s.startsWith("50")).count());
    }

    @Test
    public void startWithoutNotificationPermissionIsRefused() throws Exception {
        shadowOf(mApp).grantPermissions(CALL_PERMISSIONS);
        // POST_NOTIFICATIONS is not granted here, so the start is expected to be refused before
        // the service records.
        File file = start();
        Thread.sleep(200);
        // The sleep gives a wrongly started writer time to write. The test then expects neither a
        // state-20 report nor any bytes.
        assertFalse(mStates.contains("20"));
        assertEquals(0, file.length());
    }

    @Test
    public void detachDropsTheService() {
        mManager.checkOrReconnectService(mApp, service -> { });
        // Idling the main looper delivers the service connection, so the binding is in place
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mManager.isBindService());
        mManager.detach();
        assertFalse(mManager.isBindService());
    }

    @Test
    public void notificationStepLetsTheStartThroughBelowAndroid13() {
        // The manager is initialised first, as start does before any recording step.
        mManager.init(mApp);
        int sdk = Build.VERSION.SDK_INT;
        // Sets API level 32, below the level that introduced the POST_NOTIFICATIONS runtime
        // permission. A false result from process lets the start go on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            assertFalse(new NotificationInterceptor().process());
        } finally {
            // SDK_INT is a static field, so it is restored even when the assertion fails;
            // otherwise later tests would run under the faked level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void emptySummaryGivesTheRecognizedText() {
        MatrixCursor summary = new MatrixCursor(new String[] {"summary_result"});
        summary.addRow(new Object[] {"{\"resultContent\":\"\"}"});
        MatrixCursor recognized = new MatrixCursor(new String[] {"content"});
        recognized.addRow(new Object[] {"hello"});
        ShadowContentResolver.registerProviderInternal(AIRecordProvider.AUTHORITY, new AIRecordProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // The summary URI gets the summary cursor; every other URI gets the
                // recognized-text cursor.
                return uri.equals(Constants.SUMMARY_CONTENT_URI) ? summary : recognized;
            }
        });
        // The summary's resultContent is empty, so the expected result is the recognized content
        // instead.
        assertEquals("hello", mManager.querySummaryOrRecognizeData("sha1", mApp));
    }

    @Test
    public void configWithoutDescriptorKeepsLaterFieldsThroughParcel() {
        RecordConfig config = new RecordConfig();
        // No output descriptor is set. The round trip therefore checks that maxFileSize, written
        // after the absent descriptor, is still read back intact.
        config.setAudioFormat(new AudioFormat.Builder().setSampleRate(16000).build());
        config.setMaxFileSize(1000);
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel before reading; without it, reading would begin past
        // the written data.
        parcel.setDataPosition(0);
        assertEquals(1000, RecordConfig.CREATOR.createFromParcel(parcel).getMaxFileSize());
        parcel.recycle();
    }

    /**
     * Starts recording as the app's view managers do.
     */
    private File start() throws Exception {
        mManager.init(mApp);
        mManager.registerAIRecorderServiceStateCallback(new AIRecorderServiceStateCallback() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Recorded so the tests can assert that the service binding happened.
                mStates.add("connected");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        });
        mManager.registerRecorderCallback(new AIRecorderServiceCallback() {
            @Override
            public void onStateChanged(int state, long duration) {
                // Only state 50 carries its duration, so that tests can match the exact length of
                // the recording.
                mStates.add(state == 50 ? "50:" + duration : String.valueOf(state));
            }
        });
        File file = mFolder.newFile("call.aac");
        RecordConfig config = new RecordConfig();
        config.setOutputFilePath(file.getPath());
        // The service writes to the descriptor when one is given, in preference to the path, and
        // leaves it open.
        config.setOutputPfd(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE));
        config.setCallerSource(10);
        // Mono 16-bit samples take 2 bytes per frame, so 16000 Hz gives 32000 bytes/s and
        // 3200-byte reads.
        config.setAudioFormat(new AudioFormat.Builder().setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setSampleRate(16000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build());
        mManager.setRecordConfig(config);
        mManager.startRecording();
        // Runs the queued binding and state reports, so "connected" and the start state are
        // present when start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }
}
