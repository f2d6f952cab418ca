/*
 * Part of the stand-in for the continuity SDK (com.xiaomi.continuity.*, not served by any
 * registry): the setting that names this device and the devices it can reach. Every device is an
 * endpoint on this machine's loopback address, listening on its own TCP port. Read from the
 * system properties (android.os.SystemProperties; the start command's --prop) at each use:
 *   continuity.device = id:type:port[:name]            this device (type 1 phone, 2 pad)
 *   continuity.peers  = id:type:port[:name],...        the trusted devices it can reach
 *   continuity.region = build region answered for PropBuildRegion (default "cn")
 * name defaults to the id. A peer whose port is this device's own port is served by this process,
 * so one process can be both ends (e.g. continuity.device=phone:1:47001,
 * continuity.peers=pad:2:47001).
 */
package com.xiaomi.continuity;

import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.List;

public final class LoopbackSetting {
    private LoopbackSetting() {
    }

    public static final class Device {
        public final String id;
        public final int type;
        public final int port;
        public final String name;

        Device(String spec) {
            String[] parts = spec.trim().split(":", 4);
            id = parts[0];
            type = Integer.parseInt(parts[1]);
            port = Integer.parseInt(parts[2]);
            name = parts.length > 3 ? parts[3] : id;
        }
    }

    /** This device, or null when the setting names none. */
    public static Device local() {
        String spec = SystemProperties.get("continuity.device");
        return spec.isEmpty() ? null : new Device(spec);
    }

    public static List<Device> peers() {
        List<Device> peers = new ArrayList<>();
        for (String spec : SystemProperties.get("continuity.peers").split(",")) {
            if (!spec.trim().isEmpty()) {
                peers.add(new Device(spec));
            }
        }
        return peers;
    }

    /** The peer with this id, or null. */
    public static Device peer(String id) {
        for (Device device : peers()) {
            if (device.id.equals(id)) {
                return device;
            }
        }
        return null;
    }

    public static String region() {
        return SystemProperties.get("continuity.region", "cn");
    }
}
