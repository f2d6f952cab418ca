/*
 * Stand-in for the continuity SDK's Channel (see ContinuityChannelManager): an open channel to one
 * peer device; send writes one frame on its loopback connection.
 */
package com.xiaomi.continuity.channel;

import java.util.concurrent.Executor;

public class Channel {
    private final ContinuityChannelManager.Link mLink;

    Channel(ContinuityChannelManager.Link link) {
        mLink = link;
    }

    /** The peer's device id. */
    public String getDeviceId() {
        return mLink.mDeviceId;
    }

    public int getChannelId() {
        return mLink.mId;
    }

    /** Returns 0 once the packet is written; the callback then gets progress 100. */
    public int send(Packet packet, SendCallback callback, Executor executor) {
        int ret = mLink.sendData(packet.asBytes());
        if (ret == 0) {
            executor.execute(() -> callback.onProgress(packet, 100));
        }
        return ret;
    }
}
