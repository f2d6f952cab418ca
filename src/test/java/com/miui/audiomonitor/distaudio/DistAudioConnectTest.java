/*
 * Carries a call's audio in both directions between two live service instances. This Robolectric
 * process runs the pad DistAudioService, and a child JVM runs HostRun under JUnitCore as the
 * phone. The phone gets its settings through the run.args property and is told to connect to the
 * pad. Each side reads one distinct 640-byte frame from a file as its input. The pad's playback is
 * captured through a ShadowAudioTrack listener, and the phone's playback is written to a file. The
 * test idles the main looper until both sides have played enough frames. It then requires every
 * frame played on one side to equal the frame recorded on the other.
 */
package com.miui.audiomonitor.distaudio;

import static com.miui.audiomonitor.distaudio.DistAudioServiceTest.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miui.audiomonitor.distaudio.service.DistAudioService;
import com.miui.audiomonitor.host.HostRun;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A call's audio between two instances of the app: this process is the PAD, a second JVM started
 * through the start command's runner is the PHONE and connects to it.
 */
@RunWith(RobolectricTestRunner.class)
public class DistAudioConnectTest {
    /**
     * At 20 ms per frame, 25 frames mean at least half a second of audio on each side.
     */
    private static final int FRAMES = 25;

    /** One 20 ms frame of 16 kHz mono PCM that no other frame equals. */
    private static byte[] sound(int seed) {
        // 16000 samples per second for 20 ms gives 320 samples, and at 2 bytes each that is 640
        // bytes.
        byte[] frame = new byte[640];
        for (int i = 0; i < frame.length; i++) {
            // Different seeds give different bytes: at i = 1 the pad frame holds 4 and the phone
            // frame holds 6. A frame routed back to its own side therefore fails the comparison.
            frame[i] = (byte) (i * seed + 1);
        }
        return frame;
    }

    private static List<byte[]> frames(byte[] played) {
        List<byte[]> frames = new ArrayList<>();
        // Splits the played bytes into whole 640-byte frames and drops a trailing partial frame.
        for (int i = 0; i + 640 <= played.length; i += 640) {
            frames.add(Arrays.copyOfRange(played, i, i + 640));
        }
        return frames;
    }

    @Test
    public void framesRecordedOnOneSidePlayOnTheOther() throws Exception {
        File dir = Files.createTempDirectory("distaudio").toFile();
        byte[] padSound = sound(3);
        byte[] phoneSound = sound(5);
        File padIn = new File(dir, "pad-in.raw");
        File phoneIn = new File(dir, "phone-in.raw");
        File phonePlayed = new File(dir, "phone-played.raw");
        File phoneLog = new File(dir, "phone.log");
        Files.write(padIn.toPath(), padSound);
        Files.write(phoneIn.toPath(), phoneSound);
        int padPort = freePort();
        int phonePort = freePort();

        List<byte[]> padPlayed = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> padPlayed.add(data));
        // Only the pad's input is set here, since the pad runs in this process. The phone's
        // properties reach it through the --prop arguments below.
        ShadowSystemProperties.override("host.audio.in", padIn.getPath());
        // This pad has no radio, which the rules test shows is the configuration that serves the
        // RPC the phone dials.
        ServiceController<DistAudioService> pad = DistAudioServiceTest.start(
                "pad:2:" + padPort, "phone:1:" + phonePort, true);
        // The arguments are joined with the unit separator character and passed to the child as
        // the single run.args property.
        String args = String.join("\u001f", "service", ".distaudio.service.DistAudioService",
                "--prop", "continuity.device=phone:1:" + phonePort, "--prop", "continuity.peers=pad:2:" + padPort,
                "--prop", "host.audio.in=" + phoneIn, "--prop", "host.audio.out=" + phonePlayed,
                "--dist-connect", "pad", "--seconds", "120");
        // The child reuses this JVM's java binary, class path and native library path, so it runs
        // the same code as this test.
        Process phone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-Drun.args=" + args,
                "-cp", System.getProperty("java.class.path"), JUnitCore.class.getName(), HostRun.class.getName())
                .redirectErrorStream(true).redirectOutput(phoneLog).start();
        try {
            // Up to 2400 rounds of 50 ms give 120 seconds, the same span passed as --seconds. The
            // loop stops early if the phone exits or once both sides have their frames.
            for (int i = 0; i < 2400 && phone.isAlive()
                    && (padPlayed.size() < FRAMES || phonePlayed.length() < FRAMES * 640); i++) {
                // The pad's main-looper work only runs while the looper is idled here.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String log = new String(Files.readAllBytes(phoneLog.toPath()));
            // The whole log is the failure message, so a failed connect shows the phone's output.
            assertTrue(log, log.contains("[host] distaudio status 0 success"));
            List<byte[]> phoneFrames = frames(Files.readAllBytes(phonePlayed.toPath()));
            assertTrue(phoneFrames.size() >= FRAMES && padPlayed.size() >= FRAMES);
            for (byte[] frame : phoneFrames) {
                assertArrayEquals(padSound, frame);
            }
            // The listener adds from another thread, so iteration holds the list's own lock.
            synchronized (padPlayed) {
                for (byte[] frame : padPlayed) {
                    assertArrayEquals(phoneSound, frame);
                }
            }
        } finally {
            // Stopping the phone first keeps it from talking to a pad that is being torn down.
            phone.destroy();
            DistAudioServiceTest.stop(pad);
        }
    }
}
