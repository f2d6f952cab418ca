/*
 * Connects a phone call's audio to a remote device through a cast server, using 16 kHz mono 16-bit
 * PCM in both directions. On the downlink, playCastAudioData queues received encrypted frames. A
 * downlink thread then decrypts them with the remote key and writes them to an AudioTrack that
 * prefers the telephony output. On the uplink, a thread reads 640-byte blocks from an AudioRecord,
 * encrypts them with the local key and writes them to the cast server with a microsecond pts. The
 * create methods must run before the matching start methods, because the threads only use objects
 * that already exist; stop ends both loops through the volatile status fields, and release frees
 * the objects afterwards.
 */
package com.miui.audiomonitor.distaudio.resource;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Binder;
import android.util.Log;

import com.miui.audiomonitor.distaudio.micast.MiCastServer;
import com.miui.audiomonitor.distaudio.service.IDistAudioManager;
import com.miui.audiomonitor.distaudio.utils.AesEcbPkcs5Util;
import com.xiaomi.miplay.mediacastio.common.MediaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.util.FeatureParser;

/**
 * DistAudioStream
 */
public class DistAudioStream {
    private static final String TAG = "DAS_DistAudioStream";

    /**
     * Queue of received frames shared by playCastAudioData, which produces them, and the downlink
     * thread, which consumes them; every access locks on the list itself.
     */
    private final List<Frame> lstData;

    /**
     * Set to START by the worker threads and to FINISH by stop; volatile so the loops see FINISH
     * without taking a lock. Both fields start at 0, which matches no Status constant.
     */
    private volatile int mDownLinkStatus;
    private volatile int mUpLinkStatus;
    private final Context mContext;
    /**
     * At 16000 samples per second and 2 bytes per sample, the link carries 32000 bytes of audio
     * per second in each direction.
     */
    private final int sampleRate = 16000;

    private final AudioManager mAudioManager;
    private final ResourceManager mResourceManager;

    private final IDistAudioManager mDistAudioManager;

    private AudioTrack mAudioTrack = null;
    private AudioRecord mAudioRecord = null;

    public DistAudioStream(Context context) {
        lstData = new ArrayList<>();
        mContext = context;
        mResourceManager = ResourceManager.getInstance(mContext);
        mDistAudioManager = IDistAudioManager.getInstance(mContext);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 初始化mAudioTrack
     */
    public int createAudioDownlinkStream() {
        int status = 0;
        Log.i(TAG, "createAudioDownlinkStream");
        // Builds the track under this process's own identity rather than the Binder caller's; the
        // finally block restores the caller's identity even if the builder throws.
        final long identity = Binder.clearCallingIdentity();
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Log.d(TAG, "createAudioDownlinkStream: minBufferSize " + minBufferSize);
            mAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setFlags(2304)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(minBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();

            if (mAudioTrack == null) {
                status = -1;
            } else {
                // getTelephonyDevice returns null when no telephony output exists, and
                // setPreferredDevice(null) clears any preference, so routing is then left to the
                // system.
                AudioDeviceInfo device = getTelephonyDevice();
                mAudioTrack.setPreferredDevice(device);
                Log.i(TAG, "Preferred device " + device);
            }
        } catch (Exception e) {
            Log.e(TAG, "initTrack error: " + e);
            status = -1;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        Log.i(TAG, "createAudioDownlinkStream: status:" + status);
        // Returns 0 on success and -1 if building failed; after -1 no track exists, and doPlay
        // returns at once when started.
        return status;
    }

    /**
     * Returns the first output device of type TYPE_TELEPHONY, or null if there is none.
     */
    private AudioDeviceInfo getTelephonyDevice() {
        AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                return device;
            }
        }
        return null;
    }

    /**
     * 开始播放
     */
    public void startAudioDownlinkStream() {
        Log.d(TAG, "startAudioDownlinkStream");
        // A new thread is refused only while the previous loop is still marked START; once stop
        // has set FINISH, a new start is accepted.
        if (mDownLinkStatus == Status.START) {
            Log.e(TAG, "startAudioDownlinkStream: last AudioTrack not stop");
            return;
        }
        AudioDownlinkThread audioDownlinkThread = new AudioDownlinkThread();
        audioDownlinkThread.start();
    }

    private class AudioDownlinkThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The thread marks the link as started itself; doPlay keeps running until stop changes
            // this to FINISH.
            mDownLinkStatus = Status.START;
            try {
                doPlay();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void doPlay() throws IOException {
            if (mAudioTrack == null) {
                Log.d(TAG, "doPlay: AudioTrack not init");
                return;
            }
            mAudioTrack.play();
            Log.i(TAG, "doplay ++ mDownlinkStatus:" + mDownLinkStatus);
            // An empty queue just goes back to re-check the status, so a stop is noticed even when
            // no frames arrive.
            for (; mDownLinkStatus != Status.FINISH; ) {

                try {
                    Frame temp = null;
                    synchronized (lstData) {
                        if (lstData.isEmpty()) {
                            continue;
                        }
                        // Removes the oldest frame, so frames play in the order they arrived.
                        temp = lstData.remove(0);
                    }
                    if (temp == null || temp.data.length == 0) {
                        continue;
                    }
                    // Incoming frames are decrypted with the remote key, while the uplink encrypts
                    // with the local key.
                    byte[] buffer = AesEcbPkcs5Util.decrypt(temp.data, mResourceManager.getRemoteKey());
                    // When the headset flag is set, the decrypted audio is replaced by silence of
                    // the same length, so the track is still fed at the normal rate.
                    if (mDistAudioManager.isHeadsetCommunicationDevice) {
                        Arrays.fill(buffer, (byte) 0);
                    }
                    // In stream mode, write blocks until the bytes fit in the track buffer, which
                    // paces this loop to the playback speed.
                    int ret = mAudioTrack.write(buffer, 0, buffer.length);
                    // These three error codes end the loop and the thread; any other result,
                    // including a short write, moves on to the next frame.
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
            Log.i(TAG, "doplay -- mDownlinkStatus:" + mDownLinkStatus);
        }
    }

    /**
     * 初始化mAudioRecord
     */
    public int createAudioUplinkStream(Context context) {
        int status = 0;
        Log.i(TAG, "createAudioUplinkStream");
        // Builds the recorder under this process's identity; the finally block restores the
        // caller's identity on every path.
        final long identity = Binder.clearCallingIdentity();
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Log.d(TAG, "createAudioUplinkStream: minBufferSize " + minBufferSize);
            // Uses the same 16 kHz mono 16-bit format as the track and the smallest buffer the
            // platform reports, with VOICE_DOWNLINK as the source.
            mAudioRecord = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK)
                    .setBufferSizeInBytes(minBufferSize)
                    .build();
            if (mAudioRecord == null) {
                status = -1;
            }
        } catch (Exception e) {
            Log.e(TAG, "initRecord error: " + e);
            status = -1;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        Log.d(TAG, "createAudioUplinkStream -- status:" + status);
        // Returns 0 on success and -1 on failure, the same convention as
        // createAudioDownlinkStream.
        return status;
    }

    /**
     * 设置读取数据
     */
    public void playCastAudioData(byte[] data, long pts) {
        // Copies the caller's array, so later reuse of data by the caller cannot change a queued
        // frame; doPlay does not read pts.
        Frame temp = new Frame();
        temp.cap = data.length;
        temp.data = new byte[temp.cap];
        temp.pts = pts;
        System.arraycopy(data, 0, temp.data, 0, data.length);
        int max_cache = 20;
        synchronized (lstData) {
            // Drops the oldest frames while more than 20 are queued, then appends. For example,
            // with 21 queued, one is removed to leave 20 and the add brings it back to 21, so the
            // queue never holds more than 21 frames.
            while (lstData.size() > max_cache) {
                Log.d(TAG, "playCastAudioData max_cache overflow, remove data list!");
                lstData.remove(0);
            }
            lstData.add(temp);
        }
    }

    public void startAudioUplinkStream() {
        Log.d(TAG, "startAudioUplinkStream");
        // Same guard as the downlink: a start is refused only while the previous uplink loop is
        // still marked START.
        if (mUpLinkStatus == Status.START) {
            Log.e(TAG, "startAudioUplinkStream: last AudioRecord not stop");
            return;
        }
        AudioUplinkThread audioUplinkThread = new AudioUplinkThread();
        audioUplinkThread.start();
    }

    private class AudioUplinkThread extends Thread {
        private byte[] bytes;
        /**
         * Reused for every block; after getTimestamp, its nanoTime holds the recorder's timestamp
         * on the monotonic clock.
         */
        private final AudioTimestamp mTimestamp = new AudioTimestamp();
        /**
         * Microsecond base taken from the first block; stays -1 until the first read.
         */
        private long lastAudioTime = -1L;

        @Override
        public void run() {
            super.run();
            try {
                mUpLinkStatus = Status.START;
                startRecord();
            } catch (IOException e) {
                // An IOException from startRecord ends this thread with an unchecked exception.
                throw new RuntimeException(e);
            }
        }

        private void startRecord() throws IOException {
            // The lock here is the thread object, not the DistAudioStream instance that stop and
            // release lock on.
            synchronized (this) {
                // Returns without recording when no recorder exists or it is already recording, so
                // the same recorder is never started twice.
                if (mAudioRecord == null || mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    Log.d(TAG, "startRecord: AudioRecord is recording");
                    return;
                }
                mAudioRecord.startRecording();
            }
            Log.d(TAG, "startRecord ");
            // The server is looked up once per thread; if it is null, the loop breaks after the
            // first read.
            MiCastServer mMiPlayCastServer = mResourceManager.getMiplayServer();
            // 640 bytes are 320 16-bit samples, which is 20 ms of audio at 16 kHz.
            bytes = new byte[640];
            Log.d(TAG, "startRecord: mUplinkStatus:" + mUpLinkStatus);
            for (; mUpLinkStatus != Status.FINISH; ) {
                if (mAudioRecord == null) {
                    return;
                }
                try {
                    // The timestamp is taken before the blocking read, and the return value of
                    // getTimestamp is not checked, so on failure the previous values are reused.
                    mAudioRecord.getTimestamp(mTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
                    mAudioRecord.read(bytes, 0, bytes.length, AudioRecord.READ_BLOCKING);
                    // The first block defines time zero. For example, a first nanoTime of
                    // 5,000,000,000 ns gives a base of 5,000,000 µs, and a later nanoTime of
                    // 5,020,000,000 ns gives a pts of 20,000 µs.
                    if (lastAudioTime <= 0) {
                        lastAudioTime = mTimestamp.nanoTime / 1000;
                    }

                    long pts = mTimestamp.nanoTime / 1000 - lastAudioTime;
                    // Muting zeroes the block before encryption, so the peer still receives one
                    // block every 20 ms.
                    if (mDistAudioManager.isHeadsetCommunicationDevice) {
                        Arrays.fill(bytes, (byte) 0);
                    }
                    if (mMiPlayCastServer != null) {
                        byte[] b = AesEcbPkcs5Util.encrypt(bytes, mResourceManager.getLocalKey());
                        MediaData mData = new MediaData.Builder()
                                .setMediaType(1)
                                .setMediaData(b)
                                .setMediaDataLen(b.length)
                                .setMediaPts(pts)
                                .create();
                        mMiPlayCastServer.write(mData);
                    } else {
                        Log.d(TAG, "startRecord:write mMiPlayCastServer is null");
                        // Without a server the loop ends and the thread finishes, while the
                        // recorder keeps recording until stop.
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "startRecord: ", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * AudioManager.setMicrophoneMute applies to the whole system, not just this uplink.
     */
    public void setMicMute(boolean status) {
        Log.d(TAG, "setMicMute:  status = " + status);
        mAudioManager.setMicrophoneMute(status);
    }

    /**
     * Chooses the audio parameter key and value format from the is_mediatek feature flag: one key
     * with 1 or 0 when the flag is set, another with true or false when it is not. When the flag
     * is set, a second parameter, start_distributed_telephony, is sent with the same state.
     */
    public void setSpeakMute(boolean status) {
        String speakerMute;
        if (FeatureParser.getBoolean("is_mediatek", false)) {
            speakerMute = "Set_SpeechCall_Dynamic_DL_Mute=" + (status ? "1" : "0");
        } else {
            speakerMute = "incall_music_mute=" + (status ? "true" : "false");
        }
        Log.d(TAG, "setSpeakerMute: " + status + " setParameters " + speakerMute);
        mAudioManager.setParameters(speakerMute);
        if (FeatureParser.getBoolean("is_mediatek", false)) {
            String startDistributed = "start_distributed_telephony=" + (status ? "true" : "false");
            mAudioManager.setParameters(startDistributed);
        }
    }

    /**
     * Sets FINISH before stopping each object so the loop exits on its next check; stopping the
     * recorder also ends any blocking read. Both objects are kept, so the start methods can be
     * called again without a new create.
     */
    public void stop() {
        Log.d(TAG, "stop: ");
        // Locks on the DistAudioStream instance, the same lock release uses.
        synchronized (this) {
            if (mAudioRecord != null) {
                mUpLinkStatus = Status.FINISH;
                mAudioRecord.stop();
            }
            if (mAudioTrack != null) {
                mDownLinkStatus = Status.FINISH;
                mAudioTrack.stop();
            }
        }
    }

    /**
     * Frees both objects and nulls the fields, so any later start needs a fresh create call first.
     */
    public void release() {
        Log.d(TAG, "release: ");
        synchronized (this) {
            if (mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
    }

    /**
     * A queued frame; cap always equals data.length, and pts is passed through unchanged from the
     * caller.
     */
    public static class Frame {
        public int cap;
        public byte[] data;
        public long pts;
    }

    /**
     * Integer states for mDownLinkStatus and mUpLinkStatus; the shown code assigns only START and
     * FINISH.
     */
    public static class Status {
        private static final int START = 1;
        private static final int READY_TO_END = 2;
        private static final int FINISH = 3;

        private Status() {}
    }
}
