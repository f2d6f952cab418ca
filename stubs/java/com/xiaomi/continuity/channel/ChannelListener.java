/*
 * Stand-in for the continuity SDK's ChannelListener (see ContinuityChannelManager): the events of
 * one side of a channel, delivered on the executor given with the listener.
 */
package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;

public interface ChannelListener {
    void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo);

    void onChannelConfirmV2(String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfo);

    void onChannelCreateSuccess(Channel channel);

    void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode);

    void onChannelReceive(Channel channel, Packet packet);

    void onChannelRelease(Channel channel, int errorCode);
}
