/*
 * Stand-in for the SoundRecorder app's AI record service
 * (com.android.soundrecorder/.ai.airecorder.AIRecordService). It records what AudioRecord gives, in
 * the RecordConfig's source and format, as raw PCM (this stand-in has no AAC encoder) into the
 * config's file descriptor, or into its path when no descriptor is given, and reports state,
 * amplitude and errors to the registered IAIRecorderServiceCallbacks. It has no recognition engine.
 */
package com.android.soundrecorder.ai.airecorder;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.soundrecorder.ai.base.IAIRecognizeCallback;
import com.android.soundrecorder.ai.base.IAIRecordService;
import com.android.soundrecorder.ai.base.IAIRecorderClientStub;
import com.android.soundrecorder.ai.base.IAIRecorderServiceCallback;
import com.android.soundrecorder.ai.base.config.RecordConfig;
import com.android.soundrecorder.ai.base.constants.Code;
import com.android.soundrecorder.ai.base.constants.State;
import com.android.soundrecorder.ai.base.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AIRecordService extends Service {
    private static final String TAG = "AIRecordService";
    private final Recorder mRecorder = new Recorder();

    @Override
    public IBinder onBind(Intent intent) {
        return mRecorder;
    }

    private static class Recorder extends IAIRecordService.Stub {
        private final Map<String, IAIRecorderServiceCallback> mCallbacks = new ConcurrentHashMap<>();
        private RecordConfig mConfig;
        private String mCallerPackage;
        private volatile int mState = State.DEFAULT;
        private Thread mWriter;
        private volatile long mBytes;
        private int mBytesPerSecond = 1;
        private volatile int mCurrentAmplitude;
        private volatile int mMaxAmplitude;

        @Override
        public void setRecordConfig(RecordConfig config) {
            mConfig = config;
        }

        @Override
        public synchronized int startRecording() {
            if (mWriter != null) {
                return Code.CODE_CONFLICT;
            }
            if (mConfig == null || mConfig.getAudioFormat() == null) {
                return Code.CODE_INVALID;
            }
            AudioFormat format = mConfig.getAudioFormat();
            AudioRecord record;
            OutputStream out;
            try {
                mBytesPerSecond = format.getSampleRate() * format.getFrameSizeInBytes();
                record = new AudioRecord.Builder()
                        .setAudioSource(mConfig.getAudioSource())
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(mBytesPerSecond)
                        .build();
                out = mConfig.getOutputPfd() != null
                        ? new FileOutputStream(mConfig.getOutputPfd().getFileDescriptor())
                        : new FileOutputStream(mConfig.getOutputFilePath());
                record.startRecording();
            } catch (Exception e) {
                Log.e(TAG, "startRecording", e);
                notifyError(Code.ERROR_START_FAIL, e.toString());
                return Code.CODE_FAIL;
            }
            mBytes = 0;
            mState = State.RECORDING;
            mWriter = new Thread(() -> write(record, out), "AIRecordService-writer");
            mWriter.start();
            notifyState();
            return Code.CODE_SUCCESS;
        }

        /**
         * Writer thread: copies each read into the output until stopped; while paused, reads are
         * dropped. Each chunk takes at least its own playing time, as AudioRecord.read does on a
         * device.
         */
        private void write(AudioRecord record, OutputStream out) {
            byte[] buffer = new byte[mBytesPerSecond / 10];
            long lastNotify = System.nanoTime();
            try {
                while (mState == State.RECORDING || mState == State.PAUSED) {
                    long chunkStart = System.nanoTime();
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        throw new IOException("AudioRecord.read: " + read);
                    }
                    if (mState == State.RECORDING) {
                        out.write(buffer, 0, read);
                        mBytes += read;
                        mCurrentAmplitude = peak(buffer, read);
                        mMaxAmplitude = Math.max(mMaxAmplitude, mCurrentAmplitude);
                    }
                    if (System.nanoTime() - lastNotify >= mConfig.getAmplitudeNotifyPeriod() * 1000000) {
                        lastNotify = System.nanoTime();
                        for (IAIRecorderServiceCallback cb : mCallbacks.values()) {
                            cb.onAmplitudeChanged(mCurrentAmplitude * 100.0 / Short.MAX_VALUE, mCurrentAmplitude);
                        }
                    }
                    long left = read * 1000L / mBytesPerSecond - (System.nanoTime() - chunkStart) / 1000000;
                    if (left > 0) {
                        Thread.sleep(left);
                    }
                }
            } catch (InterruptedException e) {
                // stopRecording cuts the wait short.
            } catch (Exception e) {
                Log.e(TAG, "recording failed", e);
                mState = State.STOPPING;
                notifyError(Code.ERROR_RECORDING_INTERNAL, e.toString());
            } finally {
                record.stop();
                record.release();
                if (mConfig.getOutputPfd() == null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close", e);
                    }
                }
            }
        }

        private static int peak(byte[] pcm16, int length) {
            int peak = 0;
            for (int i = 0; i + 1 < length; i += 2) {
                peak = Math.max(peak, Math.abs((short) ((pcm16[i] & 0xff) | (pcm16[i + 1] << 8))));
            }
            return peak;
        }

        /**
         * Ends the writer; false when nothing was recording.
         */
        private synchronized boolean endWriter() {
            if (mWriter == null) {
                return false;
            }
            mState = State.STOPPING;
            mWriter.interrupt();
            try {
                mWriter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mWriter = null;
            return true;
        }

        @Override
        public void stopRecording() {
            if (endWriter()) {
                mState = State.FINISHED;
                notifyState();
            }
        }

        @Override
        public void pauseRecording() {
            if (mState == State.RECORDING) {
                mState = State.PAUSED;
                notifyState();
            }
        }

        @Override
        public void resumeRecording() {
            if (mState == State.PAUSED) {
                mState = State.RECORDING;
                notifyState();
            }
        }

        @Override
        public void reset() {
            endWriter();
            mConfig = null;
            mState = State.DEFAULT;
        }

        private void notifyState() {
            for (Map.Entry<String, IAIRecorderServiceCallback> entry : mCallbacks.entrySet()) {
                try {
                    entry.getValue().onStateChanged(mState, getCurrentRecordDuration());
                } catch (RemoteException e) {
                    mCallbacks.remove(entry.getKey());
                }
            }
        }

        private void notifyError(int code, String msg) {
            for (IAIRecorderServiceCallback cb : mCallbacks.values()) {
                try {
                    cb.onErrorOccurred(code, msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "onErrorOccurred", e);
                }
            }
        }

        @Override
        public void registerRecorderCallback(String packageName, IAIRecorderServiceCallback callback) {
            mCallbacks.put(packageName, callback);
        }

        @Override
        public void unregisterRecorderCallback(String packageName, IAIRecorderServiceCallback callback) {
            mCallbacks.remove(packageName, callback);
        }

        @Override
        public void registerClient(IAIRecorderClientStub client) throws RemoteException {
            mCallerPackage = client.register();
        }

        @Override
        public int getState() {
            return mState;
        }

        @Override
        public int getMaxAmplitude() {
            int max = mMaxAmplitude;
            mMaxAmplitude = 0;
            return max;
        }

        @Override
        public int getCurrentAmplitude() {
            return mCurrentAmplitude;
        }

        @Override
        public long getCurrentRecordDuration() {
            return mBytes * 1000 / mBytesPerSecond;
        }

        @Override
        public String getCurrentRecordFilePath() {
            return mConfig == null ? null : mConfig.getOutputFilePath();
        }

        @Override
        public String getCurrentCallerPackageName() {
            return mCallerPackage;
        }

        @Override
        public String getCurrentFileSha1() {
            return mState == State.FINISHED && mConfig.getOutputPfd() != null
                    ? Utils.generateFileSha1(mConfig.getOutputPfd().getFileDescriptor()) : null;
        }

        @Override
        public boolean isAIAbilityEnable() {
            return false;
        }

        @Override
        public boolean isAIRecognizeAgreeCTA() {
            return false;
        }

        @Override
        public void initAIRecognizeEngine(IAIRecognizeCallback callback) throws RemoteException {
            callback.onRecognizeError(Code.CODE_FAIL, "no recognition engine");
        }

        @Override
        public void startAIRecognize(String language) {
        }

        @Override
        public String getRecognizeLanguage() {
            return "";
        }

        @Override
        public void stopAIRecognize() {
        }

        @Override
        public void releaseAIRecognizeEngine() {
        }
    }
}
