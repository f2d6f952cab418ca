/*
 * Stand-in for the continuity SDK's TrustedDeviceInfo (see NetworkingManager): a device from the
 * loopback setting.
 */
package com.xiaomi.continuity.networking;

public class TrustedDeviceInfo {
    private final String mDeviceId;
    private final int mDeviceType;
    private final int mMediumTypes;

    TrustedDeviceInfo(String deviceId, int deviceType, int mediumTypes) {
        mDeviceId = deviceId;
        mDeviceType = deviceType;
        mMediumTypes = mediumTypes;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    /** Bit set of the media the device is reachable over (0x80 WLAN). */
    public int getMediumTypes() {
        return mMediumTypes;
    }
}
