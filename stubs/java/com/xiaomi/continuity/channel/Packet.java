/*
 * Stand-in for the continuity SDK's Packet (see ContinuityChannelManager): one message on a
 * channel. Only the bytes travel; the extras (radio hints) mean nothing over loopback.
 */
package com.xiaomi.continuity.channel;

import android.os.Bundle;

public class Packet {
    private final byte[] mBytes;
    private Bundle mExtras;

    private Packet(byte[] bytes) {
        mBytes = bytes;
    }

    public static Packet fromBytes(byte[] bytes) {
        return new Packet(bytes);
    }

    public byte[] asBytes() {
        return mBytes;
    }

    public void putExtras(Bundle extras) {
        mExtras = extras;
    }
}
