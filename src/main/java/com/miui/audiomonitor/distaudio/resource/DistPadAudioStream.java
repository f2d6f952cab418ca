/*
 * Runs the tablet side of the same audio link. Received encrypted frames are queued by
 * playCastAudioData and played by PlayThread through an AudioTrack, while PadAudioCapture records
 * 640-byte blocks from the voice-communication source, encrypts them and writes them to the cast
 * server. openSpeaker builds the track, starts playback and starts the play thread in one call;
 * openMic creates the recorder on the capture thread itself. stopSpeaker and stopMic end the loops
 * through volatile status fields and release their objects. Mute here is a flag that zeroes
 * captured bytes rather than the system microphone mute, and every uplink block is sent with pts
 * 0.
 */
package com.miui.audiomonitor.distaudio.resource;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Binder;
import android.util.Log;

import com.miui.audiomonitor.distaudio.micast.MiCastServer;
import com.miui.audiomonitor.distaudio.utils.AesEcbPkcs5Util;
import com.xiaomi.miplay.mediacastio.common.MediaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pad端麦克风与扬声器的音流控制类
 */
public class DistPadAudioStream {
    private static final String TAG = "DAS_DistPadAudioStream";

    private final ResourceManager mResourceManager;
    private final Context mContext;
    private final AudioManager mAudioManager;

    /**
     * Queue of received frames shared by playCastAudioData and doPlay; every access locks on the
     * list itself.
     */
    private final List<Frame> lstData;

    /**
     * mStatus drives the capture loop and mPlayStatus drives the play loop; both are volatile so
     * the stop methods can end the loops without a lock.
     */
    private volatile int mStatus;
    private volatile int mPlayStatus;
    private PadAudioCapture mPadAudioCapture;
    /**
     * Read by the capture thread on every block; set by setMicMute and cleared by stopMic.
     */
    private boolean mMicMuteState = false;

    private AudioTrack mAudioTrack = null;
    private AudioRecord mAudioRecord = null;

    private final int sampleRate = 16000;

    public DistPadAudioStream(Context context) {
        lstData = new ArrayList<>();
        mContext = context;
        mResourceManager = ResourceManager.getInstance(mContext);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 设置读取数据
     */
    public void playCastAudioData(byte[] data, long pts) {
        // Copies the caller's array so the queued frame cannot change later; pts is stored but
        // doPlay does not read it.
        Frame temp = new Frame();
        temp.cap = data.length;
        temp.data = new byte[temp.cap];
        temp.pts = pts;
        System.arraycopy(data, 0, temp.data, 0, data.length);
        int max_cache = 20;
        synchronized (lstData) {
            // Keeps at most 21 frames: with 21 queued, the oldest is dropped to leave 20, and the
            // add brings it back to 21.
            while (lstData.size() > max_cache) {
                Log.d(TAG, "playCastAudioData max_cache overflow, remove data list!");
                lstData.remove(0);
            }
            lstData.add(temp);
        }
    }

    /**
     * 播放
     */
    public void openSpeaker() {
        Log.d(TAG, "openSpeaker");
        // The track uses the same 16 kHz mono 16-bit format as the phone side and the smallest
        // buffer the platform allows.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setFlags(2304)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(minBufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        // Playback starts here, before the thread starts, so doPlay only needs to write.
        if (mAudioTrack != null) {
            mAudioTrack.play();
            Log.i(TAG, "start to pad play audiotrack: ");
        }
        // Each call starts a new play thread, and each call rebuilds mAudioTrack.
        PlayThread playThread = new PlayThread();
        playThread.start();
    }

    public class PlayThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The thread sets START_PLAY itself; doPlay runs only while this value holds.
            mPlayStatus = Status.START_PLAY;
            Log.d(TAG, "run: mPlayStatus:" + mPlayStatus);
            try {
                doPlay();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 采集
     */
    public void openMic() {
        Log.d(TAG, "openMic: ");
        // PadinitThread creates a new capture thread unless capture is marked START_RECORD.
        // Because only a thread still in state NEW is started, calling this during recording does
        // not start a second one.
        PadinitThread();
        if (mPadAudioCapture.getState() == Thread.State.NEW) {
            mPadAudioCapture.start();
        }
    }

    private class PadAudioCapture extends Thread {
        private int minBufferSize;


        @Override
        public void run() {
            super.run();
            // The recorder is built on the capture thread; if building fails, mAudioRecord keeps
            // its previous value, and startRecord returns when it is null.
            initRecord();
            try {
                mStatus = Status.START_RECORD;
                startRecord();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private void initRecord() {
            Log.d(TAG, "initrecord");
            // Builds the recorder under this process's identity; the finally block restores the
            // caller's identity.
            final long identity = Binder.clearCallingIdentity();
            try {
                minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Log.d(TAG, "initRecord: minBufferSize " + minBufferSize);
                mAudioRecord = new AudioRecord.Builder()
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(sampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build())
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                        .setBufferSizeInBytes(minBufferSize)
                        .build();
            } catch (Exception e) {
                Log.e(TAG, "initRecord: error", e);
            } finally {
                Binder.restoreCallingIdentity(identity);
            }

        }

        private void startRecord() throws IOException {
            synchronized (this) {
                // Returns without recording when no recorder exists or it is already recording.
                if (mAudioRecord == null || mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    Log.d(TAG, "startRecord: AudioRecord is recording");
                    return;
                }
                mAudioRecord.startRecording();
            }
            Log.d(TAG, "startRecord");
            MiCastServer mMiPlayCastServer = mResourceManager.getMiplayServer();
            // 640 bytes are 20 ms of 16 kHz 16-bit mono audio.
            byte[] bytes = new byte[640];
            // Runs until stopMic sets END_RECORD.
            for (; mStatus != Status.END_RECORD; ) {
                if (mAudioRecord == null) {
                    return;
                }
                try {
                    mAudioRecord.read(bytes, 0, bytes.length, AudioRecord.READ_BLOCKING);
                    if (mMiPlayCastServer != null) {
                        // Muting zeroes the block before encryption, so the peer still receives a
                        // block every 20 ms.
                        if (mMicMuteState) {
                            Log.i(TAG, "mute mic++++++++");
                            Arrays.fill(bytes, (byte) 0);
                        }
                        byte[] b = AesEcbPkcs5Util.encrypt(bytes, mResourceManager.getLocalKey());
                        // Every block is sent as media type 1 with pts 0, with no timestamp.
                        MediaData mData = new MediaData.Builder()
                                .setMediaType(1)
                                .setMediaData(b)
                                .setMediaDataLen(b.length)
                                .setMediaPts(0L)
                                .create();
                        mMiPlayCastServer.write(mData);
                    } else {
                        Log.d(TAG, "startRecord:write mMiPlayCastServer is null");
                        // Without a server the loop ends and the thread finishes.
                        break;
                    }
                } catch (Exception e) {
                    // Any exception drops the current block only; the loop continues.
                    Log.e(TAG, "startRecord: ", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets END_PLAY before freeing the track so the play loop stops on its next check; the field
     * is nulled so a later openSpeaker builds a new track.
     */
    public void stopSpeaker() {
        synchronized (this) {
            Log.d(TAG, "stopSpeaker set end play");
            mPlayStatus = Status.END_PLAY;
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
    }

    /**
     * Clears the mute flag, so the next capture session starts unmuted, and frees the recorder so
     * the next openMic builds a new one.
     */
    public void stopMic() {
        synchronized (this) {
            Log.d(TAG, "stopMic: ");
            mStatus = Status.END_RECORD;
            mMicMuteState = false;
            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }


    public void setMicMute(boolean state) {
        Log.i(TAG, "setMicMute: state:" + state);
        mMicMuteState = state;
    }

    public boolean getMicMute() {
        Log.d(TAG, "getMicMute: state " + mMicMuteState);
        return mMicMuteState;
    }

    /**
     * Keeps the current capture thread while it is marked START_RECORD, and otherwise replaces it
     * with a fresh, unstarted one.
     */
    private void PadinitThread() {
        if (mStatus == Status.START_RECORD) {
            Log.e(TAG, "PadinitThread: AudioRecord not stop");
            return;
        }
        mPadAudioCapture = new PadAudioCapture();
    }


    /**
     * Runs on PlayThread: it takes the oldest frame, decrypts it with the remote key and writes it
     * to the track, which blocks until there is buffer space.
     */
    private void doPlay() throws IOException {
        Log.d(TAG, "doPlay: ++playstatus:" + mPlayStatus);
        // The loop continues only while mPlayStatus is START_PLAY, so stopSpeaker ends it; an
        // empty queue just loops back to the check.
        for (; mPlayStatus == Status.START_PLAY; ) {
            try {
                Frame temp = null;
                synchronized (lstData) {
                    if (!lstData.isEmpty()) {
                        temp = lstData.get(0);
                        lstData.remove(0);
                    }
                }
                if (temp == null || temp.data.length == 0) {
                    continue;
                }
                byte[] buffer = AesEcbPkcs5Util.decrypt(temp.data, mResourceManager.getRemoteKey());
                int ret = mAudioTrack.write(buffer, 0, buffer.length);
                // These three error codes end playback at once; any other result moves on to the
                // next frame.
                switch (ret) {
                    case AudioTrack.ERROR_DEAD_OBJECT:
                    case AudioTrack.ERROR_INVALID_OPERATION:
                    case AudioTrack.ERROR_BAD_VALUE:
                        return;
                }
            } catch (Exception e) {
                Log.e(TAG, "doPlay: Exception", e);
                e.printStackTrace();
            }
        }
        Log.d(TAG, "doPlay: --playstatus:" + mPlayStatus);
    }

    /**
     * A queued frame; cap always equals data.length.
     */
    public class Frame {
        public int cap;
        public byte[] data;
        public long pts;
    }

    /**
     * Integer states shared by mStatus and mPlayStatus; both fields start at 0, which matches no
     * constant here.
     */
    public static class Status {
        private static final int READY_TO_END = 2;
        private static final int END_RECORD = 3;
        private static final int START_RECORD = 1;
        private static final int START_PLAY = 4;
        private static final int END_PLAY = 5;

        private Status() {}
    }

}
