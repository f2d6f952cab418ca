/*
 * Exercises an 8-byte RingBuffer, with a fresh instance per test. The tests check four rules. A
 * write stores its whole length or returns 0 and stores nothing. A read returns the requested
 * count or 0 and takes nothing. isFristFull stays true until the buffer is filled exactly, and
 * clear sets it back to true. The read and bytes helpers produce consecutive byte runs, so order
 * and wrap-around show directly in the compared arrays.
 */
package com.miui.audiomonitor.csaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RingBufferTest {
    private final RingBuffer mBuffer = new RingBuffer(8);

    @Test
    public void writesAreWholeAndOnlyAnExactFillEndsTheFirstFill() throws IOException {
        assertEquals(6, mBuffer.write(bytes(0, 6), 6));
        // 6 stored plus 3 would be 9, over the capacity of 8, so the whole write is refused and
        // the size stays 6.
        assertEquals(0, mBuffer.write(bytes(6, 3), 3));
        assertEquals(6, mBuffer.ringBufferGetSize());
        assertTrue(mBuffer.isFristFull);
        // 6 + 2 = 8 fills the buffer exactly, and only that clears isFristFull.
        assertEquals(2, mBuffer.write(bytes(6, 2), 2));
        assertTrue(mBuffer.isFull());
        assertFalse(mBuffer.isFristFull);

        mBuffer.clear();
        assertTrue(mBuffer.isEmpty());
        assertTrue(mBuffer.isFristFull);
    }

    @Test
    public void bytesComeOutInOrderAcrossTheEndAndShortReadsTakeNothing() throws IOException {
        mBuffer.write(bytes(0, 8), 8);
        assertArrayEquals(bytes(0, 6), read(6));
        // Reading 6 of the 8 bytes leaves the read position at 6 with 6 slots free, so these 4
        // bytes land in slots 0 to 3 behind the end. The next read of 4 then returns 6, 7, 8, 9.
        assertEquals(4, mBuffer.write(bytes(8, 4), 4));
        assertArrayEquals(bytes(6, 4), read(4));
        // Only 2 bytes remain, so asking for 3 returns 0 and leaves both remaining bytes in place
        // for the next read.
        assertEquals(0, mBuffer.read(new byte[3], 3));
        assertArrayEquals(bytes(10, 2), read(2));
        assertTrue(mBuffer.isEmpty());

        // On the now empty buffer the write position sits at 4, so these 7 bytes wrap past the end
        // and still read back in order.
        assertEquals(7, mBuffer.write(bytes(12, 7), 7));
        assertEquals(7, mBuffer.ringBufferGetSize());
        assertArrayEquals(bytes(12, 7), read(7));
    }

    @Test
    public void aFirstFillThatWasReadFromWrapsPastTheEnd() throws IOException {
        mBuffer.write(bytes(0, 6), 6);
        assertArrayEquals(bytes(0, 4), read(4));
        // 2 unread bytes plus 6 new ones make exactly 8, which ends the first fill. The write
        // starts at slot 6 and wraps to slots 0 to 3.
        assertEquals(6, mBuffer.write(bytes(6, 6), 6));
        assertFalse(mBuffer.isFristFull);
        assertArrayEquals(bytes(4, 8), read(8));
    }

    private byte[] read(int length) {
        byte[] data = new byte[length];
        // Any short read fails here, so callers always get a fully filled array.
        assertEquals(length, mBuffer.read(data, length));
        return data;
    }

    private static byte[] bytes(int first, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (first + i);
        }
        return data;
    }
}
