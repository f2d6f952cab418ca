/*
 * Stand-in for a hardware record of the distributed-hardware service app (com.milink.service):
 * one MIC or SPEAKER of a device, with its attributes as JSON.
 */
package com.xiaomi.dist.hardware.data;

public class HardwareInfo {
    private final DHType mDhType;
    private final String mDhId;
    private final String mDhOwner;
    private final String mDhAttr;
    private final String mDeviceId;
    private final String mDeviceName;
    private final int mDeviceType;

    public HardwareInfo(DHType dhType, String dhId, String dhOwner, String dhAttr, String deviceId,
            String deviceName, int deviceType) {
        mDhType = dhType;
        mDhId = dhId;
        mDhOwner = dhOwner;
        mDhAttr = dhAttr;
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mDeviceType = deviceType;
    }

    public DHType getDhType() {
        return mDhType;
    }

    public String getDhId() {
        return mDhId;
    }

    public String getDhOwner() {
        return mDhOwner;
    }

    public String getDhAttr() {
        return mDhAttr;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    @Override
    public String toString() {
        return "HardwareInfo{" + mDhType + ":" + mDhId + ", device=" + mDeviceId + "}";
    }
}
