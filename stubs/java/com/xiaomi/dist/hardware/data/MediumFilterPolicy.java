/*
 * Stand-in for the medium filter of the distributed-hardware service app (com.milink.service).
 */
package com.xiaomi.dist.hardware.data;

public enum MediumFilterPolicy {
    NEAR_AND_REMOTE(0);

    private final int mType;

    MediumFilterPolicy(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
