/*
 * Drives the call audio service through its start types with shadowed microphone, AudioTrack and
 * audio parameters. Type 0 must move microphone bytes unchanged to playback and to two dump files.
 * Type 1 must echo whatever a peer writes on an abstract local socket. Type 2 must log codec
 * changes from a broadcast only while it runs. Each test resets the process singletons, captures
 * every AudioTrack write into mPlayed, and ends with stop, which waits until the service's own
 * threads are gone so nothing leaks into the next test.
 */
package com.miui.audiomonitor.csaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CSAudioServiceTest {
    /** 60 ms of 8 kHz mono 16-bit PCM, the size the streams move. */
    private static final int FRAME = 960;
    private final ByteArrayOutputStream mPlayed = new ByteArrayOutputStream();
    /**
     * Stream threads call this listener while the test reads through played(), so both sides lock
     * mPlayed.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mTrack =
            (track, data, format) -> {
                synchronized (mPlayed) {
                    mPlayed.write(data, 0, data.length);
                }
            };
    /**
     * Non-null only while a test has a running service; tearDown stops it if a test ends without
     * doing so.
     */
    private ServiceController<CSAudioService> mService;

    @Before
    public void setUp() throws Exception {
        // CSAudioManager keeps the first service for its process and CSBluetoothStream its last
        // socket; each test starts a new process.
        for (Class<?> singleton : new Class<?>[] {CSAudioManager.class, CSBluetoothStream.class}) {
            // Reflection reaches the private static INSTANCE field; setting it to null makes the
            // next use build a fresh singleton.
            Field instance = singleton.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The listener list is static in the shadow, so it is added per test and removed in
        // tearDown to keep one test's playback out of the next.
        ShadowAudioTrack.addAudioDataListener(mTrack);
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(mTrack);
        if (mService != null) {
            stop();
        }
    }

    @Test
    public void normalCallBridgesMicrophoneAndModemAndStops() throws Exception {
        // 12 frames is 11520 bytes, which speak hands out as 36 reads of 320 bytes.
        byte[] voice = voice(12 * FRAME);
        // With 20 ms between 320-byte reads the microphone runs in real time: 16000 bytes a
        // second, the rate of 8 kHz mono 16-bit.
        speak(voice, 20);
        start(0);
        // Starting type 0 must raise a foreground notification with id 1 and set the satellite
        // call switch parameter to "on".
        assertEquals(1, shadowOf(mService.get()).getLastForegroundNotificationId());
        assertEquals("on", switchState());

        long end = System.currentTimeMillis() + 5000;
        while (played().length < voice.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200); // anything played twice shows up meanwhile
        stop();
        // Exact equality requires every byte played once and in order, with nothing added for the
        // zero-byte reads after the voice ends.
        assertArrayEquals(voice, played());
        assertEquals("off", switchState());
        File[] dumps = new File(Environment.getExternalStorageDirectory(),
                "MIUI/debug_log/common/com.miui.audiomonitor").listFiles();
        // Two dump files are expected, and each must hold exactly the voice bytes.
        assertEquals(2, dumps.length);
        for (File dump : dumps) {
            assertArrayEquals(dump.getName(), voice, Files.readAllBytes(dump.toPath()));
        }
    }

    @Test
    public void aMicrophoneBurstReachesTheModemFrameByFrame() throws Exception {
        byte[] voice = voice(12 * FRAME);
        // With no pause, all 36 reads arrive as one burst; the uplink dump must still end up
        // holding the whole voice.
        speak(voice, 0);
        start(0);
        File dumps = new File(Environment.getExternalStorageDirectory(), "MIUI/debug_log/common/com.miui.audiomonitor");
        long end = System.currentTimeMillis() + 5000;
        File[] uplink;
        // listFiles returns null until the dump directory exists, so that case keeps the loop
        // waiting.
        while ((uplink = dumps.listFiles((dir, name) -> name.endsWith("_UL.pcm"))) == null
                || uplink.length == 0 || uplink[0].length() < voice.length) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        stop();
        // The file is read only after stop, so the comparison sees everything the service wrote.
        assertArrayEquals(voice, Files.readAllBytes(uplink[0].toPath()));
    }

    @Test
    public void bluetoothCallLoopsTheLocalSocketThroughTheModem() throws Exception {
        start(1);
        // connect retries until the service's socket thread is listening.
        LocalSocket peer = connect("com.csbluetoothstream.socket");
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] voice = voice(6 * FRAME);
        peer.getOutputStream().write(voice);
        byte[] back = new byte[voice.length];
        // readFully blocks until all 5760 bytes of the six frames have come back.
        in.readFully(back);
        assertArrayEquals(voice, back);
        stop();
        // After stop, read must return -1, meaning the service closed its end of the socket.
        assertEquals(-1, in.read());
        peer.close();
    }

    @Test
    public void aFrameTheBluetoothPeerWritesInTwoPartsReachesTheModemWhole() throws Exception {
        start(1);
        LocalSocket peer = connect("com.csbluetoothstream.socket");
        byte[] voice = voice(FRAME);
        // The frame arrives as 480 bytes, a 200 ms gap, then the other 480, yet the echo must be
        // the whole 960-byte frame in order.
        peer.getOutputStream().write(voice, 0, FRAME / 2);
        Thread.sleep(200);
        peer.getOutputStream().write(voice, FRAME / 2, FRAME / 2);
        byte[] back = new byte[FRAME];
        new DataInputStream(peer.getInputStream()).readFully(back);
        assertArrayEquals(voice, back);
        // No stop here; tearDown stops the service because mService is still set.
        peer.close();
    }

    @Test
    public void aBluetoothPeerThatHangsUpEndsTheUplink() throws Exception {
        start(1);
        connect("com.csbluetoothstream.socket").close();
        long end = System.currentTimeMillis() + 2000;
        // Waits up to 2 s for no live thread whose class simple name is AudioUplinkThread, after
        // the peer closed straight away.
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getSimpleName().equals("AudioUplinkThread"))) {
            assertTrue("uplink still reading the closed socket", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void aBluetoothCallEndedBeforeAnyPeerConnectsStopsWithoutACrash() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Stream threads have no handler of their own, so the default handler records their
        // exceptions. It is restored in finally even if an assert fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            start(1);
            long end = System.currentTimeMillis() + 5000;
            // Something logged under the LocalServerSocket tag shows the server side was reached;
            // stop then runs with no peer ever connected.
            while (ShadowLog.getLogsForTag("LocalServerSocket").isEmpty()) {
                assertTrue("no server", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void aStickyRestartWithoutAnIntentStartsANormalCall() {
        mService = Robolectric.buildService(CSAudioService.class).create();
        // A null intent with flags 0 and startId 1 is passed; the switch must still turn "on", as
        // in type 0.
        mService.get().onStartCommand(null, 0, 1);
        assertEquals("on", switchState());
    }

    @Test
    public void starnetCallSetsTheCodecFromTheBroadcast() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        start(2);
        app.sendBroadcast(new Intent("com.miui.audiomonitor.csaudio.STARNET54").putExtra("codecType", 3));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(codecLogged(3));
        stop();
        app.sendBroadcast(new Intent("com.miui.audiomonitor.csaudio.STARNET54").putExtra("codecType", 4));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, a codec broadcast must produce no log, so the receiver must be gone.
        assertFalse(codecLogged(4));
    }

    private void start(int type) {
        // The start type goes in the "type" extra; startCommand passes flags 0 and startId 1.
        mService = Robolectric.buildService(CSAudioService.class, new Intent().putExtra("type", type))
                .create().startCommand(0, 1);
    }

    /** Destroys the service and waits until every stream thread has ended. */
    private void stop() throws InterruptedException {
        mService.destroy();
        mService = null;
        long end = System.currentTimeMillis() + 5000;
        // Only threads whose class lies in this test's package count, that is the service's own
        // Thread subclasses; plain Thread instances are not checked.
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith(getClass().getPackage().getName()))) {
            assertTrue("stream threads still running", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static byte[] voice(int length) {
        byte[] voice = new byte[length];
        for (int i = 0; i < length; i++) {
            // 251 divides neither 320 nor 960: 960 % 251 is 207. A skipped or repeated chunk
            // therefore shifts the byte pattern and fails the comparison.
            voice[i] = (byte) (i % 251);
        }
        return voice;
    }

    /** The microphone gives the voice 320 bytes (20 ms) a read, pausing between reads, then silence. */
    private static void speak(byte[] voice, int pauseMs) {
        // Held in an array so the anonymous source can advance it.
        int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // At most 320 bytes a read, and never past the voice. Once pos reaches 11520 for a
                // 12-frame voice, n is 0.
                int n = Math.min(Math.min(size, 320), voice.length - pos[0]);
                try {
                    // When no voice is left it sleeps 20 ms, so silence costs time instead of
                    // busy-looping the reading thread.
                    Thread.sleep(n == 0 ? 20 : pauseMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and 0 returned, so a thread that stops on
                    // interrupt still sees it.
                    Thread.currentThread().interrupt();
                    return 0;
                }
                System.arraycopy(voice, pos[0], data, offset, n);
                pos[0] += n;
                return n;
            }
        });
    }

    private byte[] played() {
        synchronized (mPlayed) {
            return mPlayed.toByteArray();
        }
    }

    private static String switchState() {
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Reads back the value the service last set for this key through AudioManager.
        return shadowOf(am).getParameter("audio_satellite_call_switch");
    }

    private static boolean codecLogged(int codec) {
        // Matches the whole message, so a log for another codec value does not count.
        return ShadowLog.getLogsForTag("CSAudioManager").stream()
                .anyMatch(log -> log.msg.equals("setSatelliteCodec call " + codec));
    }

    private static LocalSocket connect(String name) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // A new socket is made on each attempt, and attempts repeat every 20 ms for up to 5 s,
            // because the service may not be listening yet.
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT));
                return socket;
            } catch (IOException e) {
                assertTrue("no server " + name, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }
}
