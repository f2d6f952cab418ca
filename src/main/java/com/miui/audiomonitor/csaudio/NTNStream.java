/*
 * Holds the buffers every stream shares: two static blocking queues of byte-array frames and a
 * static ringbuffer, plus a per-instance record chunk size. Because the queues are static, each
 * subclass construction and each resizeQueues call replaces them for all streams, dropping
 * anything queued.
 */
package com.miui.audiomonitor.csaudio;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class NTNStream {
    private static final String TAG = "NTNStream";
    /**
     * 48 * 60 * 2 = 5760.
     */
    static int RING_BUFFER_SIZE = 48 * 60 *2;
    static ArrayBlockingQueue<byte[]> queue;
    static ArrayBlockingQueue<byte[]> bl_queue;
    static RingBuffer ringbuffer = new RingBuffer(RING_BUFFER_SIZE);
    /**
     * 48 * 10 * 2 = 960.
     */
    int mRecordBufferSize = 48 * 10 * 2;//10ms

    public NTNStream() {
        initializeQueues(mRecordBufferSize);
    }

    private synchronized void initializeQueues(int bufferSize) {
        // 创建新的队列前清除已有的队列
        if (queue != null) {
            queue.clear();
        }
        if (bl_queue != null) {
            bl_queue.clear();
        }
        // 设置新的队列大小
        queue = new ArrayBlockingQueue<>(bufferSize);
        Log.d(TAG, " queue.size " + queue.size() + " queue.hash: " + queue.hashCode());

        bl_queue = new ArrayBlockingQueue<>(bufferSize);
    }

    // 调整队列大小的方法
    public synchronized void resizeQueues(int bufferSize) {
        initializeQueues(bufferSize);
    }
}
