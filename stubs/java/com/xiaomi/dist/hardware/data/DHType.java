/*
 * Stand-in for the hardware types of the distributed-hardware service app (com.milink.service).
 */
package com.xiaomi.dist.hardware.data;

public enum DHType {
    MIC(1),
    SPEAKER(2);

    private final int mType;

    DHType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
