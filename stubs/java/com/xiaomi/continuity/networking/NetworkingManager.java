/*
 * Stand-in for the continuity SDK's NetworkingManager (com.xiaomi.continuity.*, not served by any
 * registry): answers from the loopback setting (see com.xiaomi.continuity.LoopbackSetting). The
 * local device is continuity.device, the trusted devices are continuity.peers, all reachable over
 * WLAN at the loopback address.
 */
package com.xiaomi.continuity.networking;

import android.content.Context;

import com.xiaomi.continuity.LoopbackSetting;

import java.net.InetAddress;
import java.util.Objects;

public class NetworkingManager {
    private static final int MEDIUM_WLAN = 0x80;
    private static NetworkingManager sInstance;

    public static synchronized NetworkingManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkingManager();
        }
        return sInstance;
    }

    public TrustedDeviceInfo getLocalDeviceInfo() {
        LoopbackSetting.Device local = LoopbackSetting.local();
        return local == null ? null : new TrustedDeviceInfo(local.id, local.type, 0);
    }

    /** A peer from the setting, or null. */
    public TrustedDeviceInfo getTrustedDeviceInfo(String deviceId) {
        LoopbackSetting.Device peer = LoopbackSetting.peer(deviceId);
        return peer == null ? null : new TrustedDeviceInfo(peer.id, peer.type, MEDIUM_WLAN);
    }

    /** The property of the local device or a peer, or null for a device the setting does not name. */
    public String getStringProperty(String deviceId, int property) {
        LoopbackSetting.Device local = LoopbackSetting.local();
        LoopbackSetting.Device device = local != null && Objects.equals(local.id, deviceId)
                ? local : LoopbackSetting.peer(deviceId);
        if (device == null) {
            return null;
        }
        if (property == PropertyType.PropBuildRegion.toInteger()) {
            return LoopbackSetting.region();
        } else if (property == PropertyType.PropIpAddr.toInteger()) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        } else if (property == PropertyType.PropMarketName.toInteger()) {
            return device.name;
        }
        return null;
    }

    /** All devices share the loopback network, so there is no policy to change. */
    public int updateNetworkingPolicy(int policy, String reason) {
        return 0;
    }
}
