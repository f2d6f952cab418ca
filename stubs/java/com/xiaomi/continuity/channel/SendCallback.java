/*
 * Stand-in for the continuity SDK's send progress callback (see Channel.send).
 */
package com.xiaomi.continuity.channel;

@FunctionalInterface
public interface SendCallback {
    void onProgress(Packet packet, int progress);
}
