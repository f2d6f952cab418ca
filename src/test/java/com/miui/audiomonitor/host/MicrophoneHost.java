/*
 * Replaces Robolectric's AudioRecord data source. install reads the optional PCM file once into a
 * static array and registers a provider that gives each AudioRecord its own Tone. Each Tone paces
 * reads to one 20 ms period per call and keeps its own position in the file or the sine, so two
 * recorders never share a position.
 */
package com.miui.audiomonitor.host;

import android.app.Application;
import android.media.AudioRecord;
import android.os.SystemProperties;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The device's microphone: each AudioRecord hears a 440 Hz tone (16-bit PCM at its own rate and
 * channel count), or the raw PCM file that the system property host.audio.in names (looped), one
 * 20 ms period at a time at the real pace, as a device's capture buffer fills.
 * A non-blocking read before the next period is due returns 0. Robolectric's own source hands back
 * every requested byte at once, which no microphone does.
 */
public final class MicrophoneHost {
    private MicrophoneHost() {
    }

    /** The file's bytes, or null for the tone. */
    private static byte[] sSound;

    public static void install(Application app) {
        String in = SystemProperties.get("host.audio.in");
        try {
            sSound = in.isEmpty() ? null : Files.readAllBytes(Paths.get(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Robolectric asks the provider on every read; each AudioRecord keeps its own tone.
        Map<AudioRecord, Tone> tones = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> tones.computeIfAbsent(record, Tone::new));
    }

    private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final int mRate;
        private final int mFrameBytes;
        /**
         * Deadline of the next period in System.nanoTime units; 0 means no read has happened yet.
         */
        private long mNextPeriod;
        private long mFrame;
        private long mByte;

        Tone(AudioRecord record) {
            mRate = record.getSampleRate();
            mFrameBytes = 2 * record.getChannelCount();
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            long now = System.nanoTime();
            // The first read is due at once and anchors the schedule.
            if (mNextPeriod == 0) {
                mNextPeriod = now;
            }
            // A read before the deadline: a non-blocking one gets nothing, and a blocking one
            // sleeps until the deadline. An interrupted sleep keeps the interrupt flag set and
            // delivers nothing.
            if (now < mNextPeriod) {
                if (!blocking) {
                    return 0;
                }
                try {
                    Thread.sleep((mNextPeriod - now) / 1_000_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            // The deadline moves by a fixed 20 ms per delivered period, not from now, so a reader
            // that fell behind gets periods back to back until it catches up.
            mNextPeriod += 20_000_000L;
            // At most one period, rounded down to whole frames. At 48000 Hz stereo a period is
            // 48000/50*4 = 3840 bytes, and a 1002-byte request gets 1000.
            int length = Math.min(size, mRate / 50 * mFrameBytes) / mFrameBytes * mFrameBytes;
            // File mode copies bytes in order and wraps at the end of the file, whatever the
            // record's format.
            for (int i = 0; sSound != null && i < length; i++) {
                data[offset + i] = sSound[(int) (mByte++ % sSound.length)];
            }
            for (int i = 0; sSound == null && i < length; i += 2) {
                // Amplitude 8000 out of 32767. The phase comes from the frame count, so every
                // channel of a frame gets the same sample and the tone continues across reads.
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * mFrame / mRate));
                // Little-endian: low byte first, then high byte.
                data[offset + i] = (byte) sample;
                data[offset + i + 1] = (byte) (sample >> 8);
                // The frame counter advances after the last channel's two bytes.
                if ((i + 2) % mFrameBytes == 0) {
                    mFrame++;
                }
            }
            return length;
        }
    }
}
