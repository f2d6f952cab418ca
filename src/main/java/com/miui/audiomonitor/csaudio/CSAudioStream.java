/*
 * Carries call audio between the device microphone and speaker and the static buffers shared
 * through NTNStream, using one lazily created singleton with two worker threads. startUplink
 * starts a thread that records 8 kHz 16-bit mono PCM, regroups it into fixed mRecordBufferSize
 * chunks and puts copies onto queue for another component to take. startDownlink starts a thread
 * that pulls bytes from the shared ringbuffer and writes them to an AudioTrack. Each thread loops
 * while its volatile status field holds the start value; stop changes both fields, interrupts the
 * threads and empties the buffers, and each thread releases its own audio object on the way out.
 */
package com.miui.audiomonitor.csaudio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class CSAudioStream extends NTNStream implements INTNStream {
    private final static String TAG = "CSAudioStream";
    /**
     * Volatile so that getInstance's unlocked first check sees a fully built instance created by
     * another thread.
     */
    private static volatile CSAudioStream INSTANCE = null;
    private AudioUplinkThread mAudioUplinkThread;
    private AudioDownlinkThread mAUdioDownlinkThread;
    //record sample rate
    private final int sampleRateRecord = 8000;
    //play sample rate
    private final int sampleRatePlay = 8000;
    /**
     * 8000 / 1000 * 2 * 120 = 1920 bytes, 120 ms of 16-bit mono at 8 kHz; it is the floor for the
     * AudioTrack buffer and so also the size of every ringbuffer read and track write.
     */
    private int mPlayBackBufferSize = sampleRatePlay / 1000 *2 * 120;

    private int mode = Mode.NORMAL;
    private CSAudioStream() {
    }

    /**
     * Double-checked locking: the outer check keeps the common path free of the lock, and the
     * inner check stops two racing first callers from each building an instance.
     */
    public static CSAudioStream getInstance() {
        if (INSTANCE == null) {
            synchronized (CSAudioStream.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CSAudioStream();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Stores the mode, then sets the record chunk to 8000 / 1000 * 2 * 60 = 960 bytes (60 ms at 8
     * kHz) whatever mode is passed, and rebuilds the shared queues, which drops anything already
     * queued. The uplink thread reads mRecordBufferSize when it starts, so this belongs before
     * startUplink.
     */
    @Override
    public void setSatelliteMode(int mode) {
        this.mode = mode;
        //update recordBufferSize!
        this.mRecordBufferSize = sampleRateRecord / 1000 * 2 * 60;
        //resize queue
        resizeQueues(mRecordBufferSize);
    }

    @Override
    public void startDownlink() {
        // A thread that is still alive is left alone, so repeated calls never open a second
        // AudioTrack; a finished thread is replaced by a new one.
        if (mAUdioDownlinkThread != null && mAUdioDownlinkThread.isAlive()) {
            Log.i(TAG, "AudioDownlinkStreamAlreadyStarted!");
            return;
        } else {
            // Emptied first so the new thread does not play audio left over from an earlier
            // session.
            ringbuffer.clear();
            mAUdioDownlinkThread = new AudioDownlinkThread();
            mAUdioDownlinkThread.start();
            Log.d(TAG, "createAudioDownlinkStream");
        }
    }

    @Override
    public void startUplink() {
        if (mAudioUplinkThread != null && mAudioUplinkThread.isAlive()) {
            Log.i(TAG, "createAudioUplinkStreamAlreadyStarted!");
            return;
        } else {
            // Emptied first so consumers do not receive chunks recorded in an earlier session.
            queue.clear();
            mAudioUplinkThread = new AudioUplinkThread();
            mAudioUplinkThread.start();
            Log.d(TAG, "createAudioUplinkStream");
        }
    }

    @Override
    public void stop() {
        // The status change ends each loop at its next check, and the interrupt cuts short a 10 ms
        // sleep or a blocking queue put so that check comes sooner.
        if (mAUdioDownlinkThread != null) {
            mAUdioDownlinkThread.mDownlinkStatus = Status.END_PLAY;
            mAUdioDownlinkThread.interrupt();
            //clear ringbuffer
            ringbuffer.clear();
        }
        if (mAudioUplinkThread != null) {
            mAudioUplinkThread.mUplinkStatus = Status.END_RECORD;
            mAudioUplinkThread.interrupt();
            //clear queue
            queue.clear();
        }
    }

    /**
     * Plays from ringbuffer until its status leaves START_PLAY; stop writes mDownlinkStatus from
     * another thread, hence volatile.
     */
    private class AudioDownlinkThread extends Thread {
        public volatile int mDownlinkStatus = Status.START_IDLE;
        private AudioTrack mAudioTrack = null;

        public void run() {
            super.run();
            mDownlinkStatus = Status.START_PLAY;
            try {
                int minBufferSize = initPlayer();
                doPlay(minBufferSize);
            } catch (IOException e) {
                release();
                e.printStackTrace();
            }
        }

        private int initPlayer() {
            int mTrackMinBufferSize = AudioTrack.getMinBufferSize(sampleRatePlay,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Example: if the platform minimum were below 1920 bytes the track is built with 1920;
            // the returned value also fixes how many bytes each read and write in doPlay asks for.
            mTrackMinBufferSize = Math.max(mTrackMinBufferSize, mPlayBackBufferSize);
            Log.i(TAG, "start mTrackMinBufferSize: " + mTrackMinBufferSize);
            mAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                                    .build()
                    )
                    .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sampleRatePlay)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build()
                    )
                    .setBufferSizeInBytes(mTrackMinBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            return mTrackMinBufferSize;
        }

        private void doPlay(int minBufferSize) throws IOException {
            if (mAudioTrack != null) {
                mAudioTrack.setVolume(1.0f);
                mAudioTrack.play();
                Log.i(TAG, "start to play audiotrack");
            }
            byte[] downBuffer = new byte[minBufferSize];

            int readsize = 0, ret = 0;
            // release sets START_IDLE, so any release inside the loop also ends it at the next
            // check.
            while (mDownlinkStatus == Status.START_PLAY) {
                readsize = 0;
                // Reads only when ringbuffer reports data and its isFristFull flag is clear;
                // otherwise readsize stays 0 and the thread sleeps 10 ms before polling again.
                if (!ringbuffer.isEmpty()) {
                    if (!ringbuffer.isFristFull) {
                        readsize = ringbuffer.read(downBuffer, minBufferSize);
                    }
                }
                if (0 != readsize) {
                    Log.d(TAG, "doPlay: audioTrack write " + minBufferSize);
                    // WRITE_BLOCKING waits until the track has taken all minBufferSize bytes,
                    // which paces the loop at the playback rate.
                    ret = mAudioTrack.write(downBuffer, 0, minBufferSize, AudioTrack.WRITE_BLOCKING);
                } else {
                    //no data yet, wait
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep releases the track here; because release
                        // moves the status off START_PLAY, the loop then exits.
                        release();
                        e.printStackTrace();
                    }
                }
                // ret keeps the last write result through iterations that skipped writing; any of
                // these error codes releases the track and ends the thread, while a byte count
                // lets the loop continue.
                switch (ret) {
                    case AudioTrack.ERROR_DEAD_OBJECT://dead
                    case AudioTrack.ERROR_INVALID_OPERATION://ILLEGAL_STATE
                    case AudioTrack.ERROR_BAD_VALUE://error
                        release();
                        return;
                }
            }
            // Reached once stop or release changed the status; release checks that the track is
            // still initialized before stopping it.
            release();
        }

        private void release() {
            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mDownlinkStatus = Status.START_IDLE;
                Log.i(TAG, "release: down link");
            }
        }
    }

    /**
     * Records from the voice-communication source and feeds fixed-size chunks to queue until its
     * status leaves START_RECORD.
     */
    private class AudioUplinkThread extends Thread {
        public volatile int mUplinkStatus = Status.START_IDLE;
        private AudioRecord mAudioRecord = null;

        public void run() {
            super.run();
            try {
                mUplinkStatus = Status.START_RECORD;
                int minBufferSize = initRecorder();
                startRecording(minBufferSize);
            } catch (IOException e) {
                release();
                e.printStackTrace();
            }
        }

        private int initRecorder() {
            Log.d(TAG, "initrecord");
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRateRecord,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Example: with mRecordBufferSize at 960, a platform minimum of 640 becomes 960; the
            // result sizes both the AudioRecord buffer and each read attempt.
            minBufferSize = Math.max(minBufferSize, mRecordBufferSize);
            Log.d(TAG, "initRecord: minBufferSize " + minBufferSize + " mRecordBufferSize: " + mRecordBufferSize);
            mAudioRecord = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRateRecord)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    //麦克风
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setBufferSizeInBytes(minBufferSize)
                    .build();
            return minBufferSize;
        }

        private void startRecording(int minBufferSize) throws IOException {
            if (mAudioRecord != null) {
                mAudioRecord.startRecording();
            }
            // byteBuffer receives one raw read of any length, while toSend always holds exactly
            // one outgoing chunk.
            byte[] byteBuffer = new byte[minBufferSize];
            byte[] toSend = new byte[mRecordBufferSize];
            int length = 0;
            try {
                // The 1920-byte pipe turns reads of varying length into fixed chunks: bytes go in
                // as they arrive and a chunk comes out only once mRecordBufferSize bytes are
                // waiting. Example: three reads of 320 bytes leave 960 available, and the third
                // iteration emits one 960-byte chunk.
                FlowControlInputStream flowControlInputStream = new FlowControlInputStream();

                while (mUplinkStatus == Status.START_RECORD) {
                    // READ_NON_BLOCKING returns whatever is ready, possibly 0; a result of 0 or a
                    // negative error code leads to a 10 ms sleep instead.
                    length = mAudioRecord.read(byteBuffer, 0, minBufferSize, AudioRecord.READ_NON_BLOCKING);
                    if (length > 0) {
                        //write stream
                        flowControlInputStream.write(byteBuffer, length);
                        //read
                        int writeLength = flowControlInputStream.read(toSend, mRecordBufferSize);
                        if (writeLength == mRecordBufferSize) {
                            // toSend is overwritten on the next chunk, so a copy is queued; put
                            // blocks while the queue is full, and an interrupt there ends
                            // recording through the catch below.
                            NTNStream.queue.put(toSend.clone());
                            Log.v(TAG, "put data" + toSend.length + ", queue.put " + queue.size());
                        }
                    } else {
                        Thread.sleep(10);
                    }
                }
            } catch (InterruptedException e) {
                release();
                e.printStackTrace();
            }
            release();
        }

        private void release() {
            // The initialized-state check keeps the calls from both the catch and the end of
            // startRecording from stopping a recorder that was never set up.
            if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mUplinkStatus = Status.START_IDLE;
                Log.i(TAG, "release: up link");
            }
        }

        /**
         * Both ends of the pipe are used by the uplink thread alone, with write always called
         * before read in each iteration.
         */
        public class FlowControlInputStream {
            private PipedInputStream inputStream;
            private PipedOutputStream outputStream;
            public FlowControlInputStream() throws IOException {
                this.inputStream = new PipedInputStream(1920);
                this.outputStream = new PipedOutputStream(inputStream);
            }

            public int write(byte[] data, int length) throws IOException {
                if (length <= 0) {
                    return 0;
                }
                outputStream.write(data, 0, length);
                return length;
            }

            public int read(byte[] buffer, int length) throws IOException {
                // Returns 0 and consumes nothing until a whole chunk is buffered, so the caller
                // never sees a partial chunk.
                if (inputStream.available() < length) {
                    return 0;
                }
                inputStream.read(buffer, 0, length);
                return length;
            }
        }
    }
}
