/*
 * Fixed-size circular byte buffer, guarded by the instance lock, that moves whole chunks in and
 * out. write stores all dataLength bytes at wrIdx or none of them, and read copies all dataLength
 * bytes from rdIdx or none of them; each returns the count moved or 0. rdIdx == wrIdx means either
 * empty or full, and only isFull tells the two apart. ringBufferGetSize derives the stored count
 * from these three fields, and write and read both consult it before copying. clear resets the
 * array and all state to what the constructor sets.
 */
package com.miui.audiomonitor.csaudio;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class RingBuffer {
    private static final String TAG = "CSAudioRingBuffer";

    /**
     * Next byte to read; the stored data runs from rdIdx up to wrIdx, wrapping past the array end.
     */
    private int rdIdx;
    /**
     * Next slot to write; it is set to 0 rather than buffer_size when a write ends exactly at the
     * array end.
     */
    private int wrIdx;
    /**
     * Tells full from empty when rdIdx equals wrIdx; it is set when a write lands wrIdx on rdIdx
     * and cleared by every successful read.
     */
    private boolean isFull;
    /**
     * True from construction or clear until the first write that fills the buffer; while it is
     * set, write takes the single modulo-based path instead of the per-case branches below it.
     */
    public boolean isFristFull;

    private int buffer_size;
    /**
     * Backing storage, exposed publicly; its length equals buffer_size.
     */
    public byte[] RingbufferData;

    public RingBuffer(int size) {
        buffer_size = size;
        RingbufferData = new byte[buffer_size];
        rdIdx = 0;
        wrIdx = 0;
        isFull = false;
        isFristFull = true;
    }


    /**
     * Stores exactly dataLength bytes from data or nothing, and returns dataLength or 0; there are
     * no partial writes, so a caller must retry or drop a chunk larger than the free space.
     * Example: a size-8 buffer holding 5 bytes has 3 free, so a 4-byte write returns 0 and leaves
     * the buffer unchanged.
     */
    public synchronized int write(byte[] data, int dataLength) throws IOException {
        int surplus = 0;
        if (dataLength <= 0) {
            Log.d(TAG, "rb写参数 :" + dataLength + "非法!");
            return 0;
        }
        int currentSize = ringBufferGetSize();
        //写前判断是否溢出
        if (buffer_size - currentSize < dataLength) {
            Log.d(TAG, " buffer写溢出! write len : " + dataLength
                    + " but buffer size : " +
                    (buffer_size - currentSize));
            return 0;
        }
        // Until the buffer has been full once, data goes in at wrIdx; after reads it can run past
        // the array end, and the rest goes to the front.
        if (isFristFull && (buffer_size - currentSize >= dataLength)) {
            // Example: size 8, wrIdx 6, 4 bytes gives a tail of 2, so 2 bytes go to 6..7 and 2 to
            // 0..1, and wrIdx becomes 10 % 8 = 2.
            int tail = Math.min(buffer_size - wrIdx, dataLength);
            System.arraycopy(data,
                    0,
                    RingbufferData,
                    wrIdx,
                    tail);
            // When the tail covers all of dataLength, this copies zero bytes.
            System.arraycopy(data,
                    tail,
                    RingbufferData,
                    0,
                    dataLength - tail);
            wrIdx = (wrIdx + dataLength) % buffer_size;
            // Landing on rdIdx means exactly the free amount was written, so the buffer is now
            // full; clearing isFristFull sends later writes through the branches below.
            if (wrIdx == rdIdx) {
                isFull = true;
                isFristFull = false;
            }
            Log.d(TAG, "buffer为空 第一次填满数据中 write wrIdx :" + wrIdx
                    + " rdIdx :" + rdIdx + " isFull :" +
                    isFull + " isFristFull: " + isFristFull);

            return dataLength;
        } else if (isEmpty()) {
            //写后部分数据
            surplus = buffer_size - wrIdx;
            Log.d(TAG, "buffer为空 填满数据中 write wrIdx :" + wrIdx + " rdIdx :" + rdIdx + " isFull :" + isFull);

            if (surplus >= dataLength) {
                System.arraycopy(data,
                        0,
                        RingbufferData,
                        wrIdx,
                        dataLength);
                // A write ending exactly at the array end wraps wrIdx to 0; for example, size 8,
                // wrIdx 5 and 3 bytes gives 0, not 8.
                wrIdx = surplus > dataLength ? (wrIdx + dataLength) : 0;
                if (wrIdx == rdIdx) {
                    isFull = true;
                }
                Log.d(TAG, "buffer为空 填满数据中 write wrIdx :" + wrIdx + " rdIdx :" + rdIdx + " isFull :" + isFull + "写入" + dataLength);
                return dataLength;
            } else {
                System.arraycopy(data,
                        0,
                        RingbufferData,
                        wrIdx,
                        surplus);
                System.arraycopy(data,
                        surplus,
                        RingbufferData,
                        0,
                        dataLength - surplus);


                // After a split, wrIdx equals the number of bytes put at the front; for example,
                // size 8, wrIdx 6 and 5 bytes puts 2 at the end and 3 at the front, leaving wrIdx
                // at 3.
                wrIdx = dataLength - surplus;
                if (wrIdx == rdIdx) {
                    isFull = true;
                }
                Log.d(TAG, "buffer为空 填满数据中 write wrIdx :" + wrIdx + " rdIdx :" + rdIdx + " isFull :" + isFull + "后部写入" + surplus + "前部写入" + (dataLength - surplus));


                return dataLength;
            }

        }
        //写 > 读
        else if (wrIdx > rdIdx) {
            // Free space here is the part after wrIdx plus the part before rdIdx; the space check
            // above already ensured the two together hold dataLength.
            surplus = buffer_size - wrIdx;
            if (surplus >= dataLength) {
                System.arraycopy(data,
                        0,
                        RingbufferData,
                        wrIdx,
                        dataLength);
                wrIdx = surplus > dataLength ? (wrIdx + dataLength) : 0;
                if (wrIdx == rdIdx) {
                    isFull = true;
                }
                Log.d(TAG, "write 写指针 > 读指针 " + "计算写指针后部还允许写入的数据字节数写入" + dataLength);
                return dataLength;
            } else {
                System.arraycopy(data,
                        0,
                        RingbufferData,
                        wrIdx,
                        surplus);
                System.arraycopy(data,
                        surplus,
                        RingbufferData,
                        0,
                        dataLength - surplus);


                wrIdx = dataLength - surplus;
                if (wrIdx == rdIdx) {
                    isFull = true;
                }
                Log.d(TAG, "write     写指针 > 读指针   " + "先写一部分数据到后部,再写剩余数据到前部后部写入" + surplus + "前部写入" + (dataLength - surplus));


                return dataLength;
            }

        }
        //写 < 读
        else if (wrIdx < rdIdx) {
            // Free space is the single gap from wrIdx up to rdIdx, so this write never wraps.
            surplus = rdIdx - wrIdx;
            if (surplus >= dataLength) {
                System.arraycopy(data,
                        0,
                        RingbufferData,
                        wrIdx,
                        dataLength);
                wrIdx += dataLength;
                // Filling the gap exactly leaves the buffer full.
                if (wrIdx == rdIdx) {
                    isFull = true;
                }
                Log.d(TAG, "write     写指针 < 读指针   " + "当前待写入全部数据可一次写入后部写入" + dataLength);
                return dataLength;
            } else {
                Log.d(TAG, " buffer写溢出! write len : " + dataLength
                        + " but buffer size : " +
                        surplus);
                return 0;
            }


        }
        return 0;
    }

    /**
     * Copies exactly dataLength bytes from rdIdx into data, or copies nothing, and returns
     * dataLength or 0; it never hands back fewer bytes than asked. Example: with 3 bytes stored, a
     * 4-byte read returns 0 and leaves the indices alone.
     */
    public synchronized int read(byte[] data, int dataLength) {
        if (dataLength <= 0) {
            Log.d(TAG, "读参数 :" + dataLength + "非法!");
            return 0;
        }
        Log.d(TAG, "read isEmpty() :" + isEmpty());
        int currentSize = ringBufferGetSize();
        // A size of 0 with isFull false means rdIdx equals wrIdx on an empty buffer.
        if (currentSize == 0 && !isFull) {
            Log.d(TAG, "readno data");
            return 0;
        }

        Log.v(TAG, "read size :" + currentSize + " len :" + dataLength);
        if (currentSize < dataLength && !isFull) {
            Log.d(TAG, "read没有数据");
            return 0;
        }
        if (isFull) {
            // a full buffer may start anywhere, so the read can wrap past the end
            int tail = buffer_size - rdIdx;
            if (tail >= dataLength) {
                System.arraycopy(RingbufferData,
                        rdIdx,
                        data,
                        0,
                        dataLength);
            } else {
                System.arraycopy(RingbufferData,
                        rdIdx,
                        data,
                        0,
                        tail);
                System.arraycopy(RingbufferData,
                        0,
                        data,
                        tail,
                        dataLength - tail);
            }
            // Any read from a full buffer frees space, so isFull drops here. Example: size 8,
            // rdIdx 6, reading 4 takes 6..7 and then 0..1, and rdIdx becomes 10 % 8 = 2.
            isFull = false;
            rdIdx = (rdIdx + dataLength) % buffer_size;
            Log.d(TAG, "read第一次移动");
            currentSize = ringBufferGetSize();
            Log.d(TAG, "read rdIdx " + rdIdx + " wrIdx " + wrIdx + " size :" + currentSize + " len :" + dataLength);
            return dataLength;
        } else if (wrIdx > rdIdx) {
            // The data is the contiguous span from rdIdx to wrIdx - 1.
            currentSize = wrIdx - rdIdx;
            if (currentSize >= dataLength) {
                System.arraycopy(RingbufferData,
                        rdIdx,
                        data,
                        0,
                        dataLength);
                rdIdx += dataLength;
                isFull = false;
                Log.d(TAG, "read rdIdx " + rdIdx + " wrIdx " + wrIdx + "  写指针 > 读指针   " + "当前待读出全部数据全存在于读序号后部");
                return dataLength;
            } else {
                Log.d(TAG, "buffer读溢出! read len :" + dataLength
                        + " but buffer size :" + currentSize);
                return 0;
            }
        } else if (wrIdx < rdIdx) {
            // The data wraps. currentSize is reused for the part from rdIdx to the array end, and
            // the rest sits at 0 up to wrIdx - 1.
            currentSize = buffer_size - rdIdx;
            if (currentSize >= dataLength) {
                System.arraycopy(RingbufferData,
                        rdIdx,
                        data,
                        0,
                        dataLength);
                // A read ending exactly at the array end wraps rdIdx to 0.
                rdIdx = currentSize > dataLength ? (rdIdx + dataLength) : 0;
                isFull = false;
                Log.d(TAG, "read rdIdx " + rdIdx + " wrIdx " + wrIdx + "  读指针 > 写指针   " + "当前待读出全部数据全存在于读序号后部");
                return dataLength;
            } else {
                System.arraycopy(RingbufferData,
                        rdIdx,
                        data,
                        0,
                        currentSize);
                System.arraycopy(RingbufferData,
                        0,
                        data,
                        currentSize,
                        dataLength - currentSize);
                // rdIdx becomes the number of bytes taken from the front; for example, size 8,
                // rdIdx 6 and 5 bytes takes 2 from the end and 3 from the front, leaving rdIdx at
                // 3.
                rdIdx = dataLength - currentSize;
                isFull = false;
                Log.d(TAG, "read rdIdx " + rdIdx + " wrIdx " + wrIdx + "  读指针 > 写指针   " + "先从读指针后部读出一部分数据 然后");
                return dataLength;
            }
        } else {
            Log.d(TAG, "buffer读溢出! read len :" + dataLength
                    + " but buffer size :" + currentSize);
            return 0;
        }
    }

    public synchronized boolean isFull() {
        return isFull;
    }

    public synchronized boolean isEmpty() {
        // Equal indices mean empty only when isFull is false.
        return !isFull && (rdIdx == wrIdx);
    }

    /**
     * Counts stored bytes from the indices and isFull; for example, size 8, rdIdx 6 and wrIdx 2
     * gives 8 - 6 + 2 = 4. It logs on every call, and write and read call it before each transfer.
     */
    public synchronized int ringBufferGetSize() {
        if (wrIdx == rdIdx && isFull) {
            Log.d(TAG, "ringBufferGetSize 满了 现有size " + buffer_size);
            return buffer_size;
        } else if (wrIdx > rdIdx) {
            Log.d(TAG, "ringBufferGetSize 有数据 写指针大于读指针 现有size " + (wrIdx - rdIdx));
            return (wrIdx - rdIdx);
        } else if (isEmpty()) {
            Log.d(TAG, "ringBufferGetSize 空了 现有size " + 0);
            return 0;
        } else {
            Log.d(TAG, "ringBufferGetSize 有数据 读指针大于写指针 需要加两部分数据 现有size " + (buffer_size - rdIdx + wrIdx));
            return (buffer_size - rdIdx + wrIdx);
        }
    }

    /**
     * Zeroes the storage and restores the constructor state, including isFristFull, so the next
     * writes take the first-fill path again.
     */
    public synchronized void clear() {
        Arrays.fill(RingbufferData,
                (byte) 0);
        rdIdx = 0;
        wrIdx = 0;
        isFull = false;
        isFristFull = true;

    }

}
