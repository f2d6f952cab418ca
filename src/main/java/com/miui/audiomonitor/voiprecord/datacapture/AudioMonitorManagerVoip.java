/*
 * Starts and stops a recording session: enableLoopBack(true) starts a worker thread that reads PCM
 * from AudioRecord, feeds it to a MediaCodec AAC encoder and writes each encoded frame with a
 * 7-byte ADTS header to a file. A UI-thread runnable reposts itself every second to report elapsed
 * time. enableLoopBack(false) stops the ticker, then waits for the worker, which sees mEnabled
 * cleared, queues end of stream and drains the encoder before closing the file. Only then is the
 * finished recording reported to ProviderUtil and the status provider.
 */
package com.miui.audiomonitor.voiprecord.datacapture;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import com.miui.audiomonitor.ThreadUtil;
import com.miui.audiomonitor.analytics.MQSUtils;
import com.miui.audiomonitor.utils.Constants;
import com.miui.audiomonitor.utils.Utils;
import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;
import com.miui.audiomonitor.voiprecord.VoipContentProvider;
import com.miui.audiomonitor.voiprecord.notification.ProviderUtil;
import com.miui.audiomonitor.voiprecord.utils.FileNameUtil;
import com.miui.audiomonitor.voiprecord.utils.StatusBarUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The legacy recorder of a VoIP call. While loopback is on, the call audio is captured with
 * AudioRecord (16 kHz mono, 16 bit), encoded to AAC and written as ADTS frames into the file that
 * FileNameUtil names. The listener hears the elapsed time once a second on the UI thread.
 */
public class AudioMonitorManagerVoip {
    private static final String TAG = "AudioMonitorManagerVoip";
    private static final int SAMPLE_RATE = 16000;
    private static final int BIT_RATE = 64000;
    /**
     * Ten milliseconds, the wait used both for a free encoder input buffer and for output while
     * draining to the end.
     */
    private static final long TIMEOUT_US = 10000;
    private static AudioMonitorManagerVoip sInstance;

    private final Context mContext;
    private final Handler mUiHandler = ThreadUtil.getUiThreadHandler();
    /**
     * Written under the lock in enableLoopBack and read without it by the worker thread, hence
     * volatile.
     */
    private volatile boolean mEnabled;
    /**
     * True only between both devices starting and the end of record, including when recording
     * fails.
     */
    private volatile boolean mRecording;
    private Thread mRecordThread;
    private long mStartTime;
    private RecordListener mRecordListener;

    public interface RecordListener {
        void onRecordTimeChange(String time);
    }

    private final Runnable mTimeUpdate = new Runnable() {
        @Override
        public void run() {
            // Elapsed milliseconds divided by 1000 give whole seconds, e.g. 75 500 ms shows as 75
            // s.
            String time = DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - mStartTime) / 1000);
            if (mRecordListener != null) {
                mRecordListener.onRecordTimeChange(time);
            }
            if (Utils.isUseVoipAssistant()) {
                StatusBarUtil.createRecordingButton(time);
            }
            // Reposts itself, so the tick runs until enableLoopBack(false) removes it.
            mUiHandler.postDelayed(this, 1000);
        }
    };

    private AudioMonitorManagerVoip(Context context) {
        mContext = context;
    }

    public static synchronized AudioMonitorManagerVoip getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioMonitorManagerVoip(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * True starts recording the call into a new file, false ends it and hands the file to the
     * recorder's list. Asking for the state already in force does nothing.
     */
    public synchronized void enableLoopBack(boolean enable) {
        Log.i(TAG, "enableLoopBack " + enable + ", enabled " + mEnabled);
        // Because mEnabled starts false, a false before any true returns here and never touches
        // the null mRecordThread.
        if (enable == mEnabled) {
            return;
        }
        mEnabled = enable;
        if (enable) {
            // The path is computed on the calling thread before the worker starts, so record
            // always writes to the name chosen here.
            String path = FileNameUtil.getFileName(true);
            // Set before the ticker is posted, so the first tick shows 0 s.
            mStartTime = SystemClock.elapsedRealtime();
            mRecordThread = new Thread(() -> record(path), "VoipRecord");
            mRecordThread.start();
            MQSUtils.track(MQSUtils.VOIP_RECORD, MiuiVoipRecorderService.activePlayerPkgName);
            VoipContentProvider.updateVoipstatusExternal("true", mContext);
            mUiHandler.post(mTimeUpdate);
        } else {
            // Removed before the join so no tick fires while the worker is finishing.
            mUiHandler.removeCallbacks(mTimeUpdate);
            try {
                // Waits until record has queued end of stream, written the last frames and closed
                // the file, so the notification below refers to a complete file. The worker does
                // not take this lock, so joining while holding it cannot deadlock.
                mRecordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Duration is measured from the same start time the ticker used, including the wait in
            // join above.
            ProviderUtil.notifyRecording(mContext, FileNameUtil.getFileName(false),
                    SystemClock.elapsedRealtime() - mStartTime);
            VoipContentProvider.updateVoipstatusExternal("false", mContext);
            if (Utils.isUseVoipAssistant()) {
                StatusBarUtil.removeRecordingButton();
            }
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /** Whether the user turned voice optimization on in the assistant's settings. */
    public boolean getVoiceOptiEnable() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Constants.SETTINGS_SYSTEM_VOICE_OPTI_ENABLE, 0) == 1;
    }

    public void setRecordListener(RecordListener listener) {
        mRecordListener = listener;
    }

    /** Ends any recording and forgets the listener. */
    public void exit() {
        // Goes through enableLoopBack, so an exit with no recording running does nothing beyond
        // clearing the listener.
        enableLoopBack(false);
        mRecordListener = null;
    }

    private void record(String path) {
        AudioRecord record = null;
        MediaCodec codec = null;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The AudioRecord gets twice the minimum buffer so reads of one minimum-sized chunk
            // leave headroom.
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            record.startRecording();
            // Set only after encoder and microphone have both started, so isRecording stays false
            // if setup throws.
            mRecording = true;
            byte[] pcm = new byte[size];
            long samples = 0;
            boolean end = false;
            while (!end) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer in = codec.getInputBuffer(index);
                    // mEnabled is read once per input buffer; once false, this buffer becomes an
                    // empty end-of-stream buffer and the loop ends after the final drain.
                    end = !mEnabled;
                    // Reads no more than both the PCM array and the encoder buffer can hold; a
                    // negative error code from read is turned into an empty buffer instead of a
                    // negative length.
                    int n = end ? 0 : Math.max(record.read(pcm, 0, Math.min(pcm.length, in.capacity())), 0);
                    in.clear();
                    in.put(pcm, 0, n);
                    // Presentation time in microseconds from samples queued so far: after 3200
                    // samples it is 3200 × 1 000 000 / 16 000 = 200 000 µs.
                    codec.queueInputBuffer(index, 0, n, samples * 1000000L / SAMPLE_RATE,
                            end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    // Each 16-bit mono sample is two bytes, so 640 bytes read add 320 samples.
                    samples += n / 2;
                }
                // Draining after every input keeps output moving while recording; with end set it
                // blocks until the end-of-stream frame is written.
                drain(codec, out, end);
            }
        } catch (IOException | RuntimeException e) {
            // A failure only ends this recording; the file keeps whatever was written, and
            // enableLoopBack(false) still reports it.
            Log.e(TAG, "recording into " + path + " failed", e);
        } finally {
            // Runs after try-with-resources has closed the file, and on every exit path.
            mRecording = false;
            if (record != null) {
                record.release();
            }
            if (codec != null) {
                codec.release();
            }
        }
    }

    /** Writes the encoded frames ready so far, or with untilEnd all of them up to the last. */
    private static void drain(MediaCodec codec, OutputStream out, boolean untilEnd) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Without untilEnd it only polls, so recording never waits on the encoder.
            int index = codec.dequeueOutputBuffer(info, untilEnd ? TIMEOUT_US : 0);
            // Negative results include no output yet and format or buffer changes. With untilEnd
            // the loop keeps polling until the end-of-stream flag arrives.
            if (index < 0) {
                if (!untilEnd) {
                    return;
                }
                continue;
            }
            // Codec config buffers are not written; each ADTS header already carries profile, rate
            // and channel count. Empty buffers are skipped too but still released.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                byte[] frame = new byte[info.size];
                ByteBuffer buffer = codec.getOutputBuffer(index);
                buffer.position(info.offset);
                // Copies exactly info.size bytes starting at info.offset.
                buffer.get(frame);
                out.write(adtsHeader(frame.length));
                out.write(frame);
            }
            // Every buffer is returned to the codec, including skipped ones, or the encoder would
            // run out of output buffers.
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /** ADTS header of one AAC LC frame, 16 kHz (frequency index 8), one channel. */
    private static byte[] adtsHeader(int frameSize) {
        // The 13-bit ADTS frame length counts the 7 header bytes. It is spread over three bytes:
        // top 2 bits, middle 8, low 3. For a 200-byte frame, length 207 gives 207 >> 11 = 0, 207
        // >> 3 = 25, and (207 & 7) << 5 = 224, ORed with 0x1F to give 0xFF.
        int length = frameSize + 7;
        return new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (8 << 2)),
                (byte) ((1 << 6) | (length >> 11)), (byte) (length >> 3),
                (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
    }
}
