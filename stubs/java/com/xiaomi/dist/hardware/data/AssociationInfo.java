/*
 * Stand-in for an association record of the distributed-hardware service app (com.milink.service).
 * Status 1 means associated.
 */
package com.xiaomi.dist.hardware.data;

public class AssociationInfo {
    private final String mRemoteDeviceId;
    private final int mStatus;

    public AssociationInfo(String remoteDeviceId, int status) {
        mRemoteDeviceId = remoteDeviceId;
        mStatus = status;
    }

    public String getRemoteDeviceId() {
        return mRemoteDeviceId;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "AssociationInfo{" + mRemoteDeviceId + ", status=" + mStatus + "}";
    }
}
