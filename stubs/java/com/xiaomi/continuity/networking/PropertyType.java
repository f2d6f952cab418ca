/*
 * Stand-in for the continuity SDK's PropertyType (see NetworkingManager): the device properties
 * NetworkingManager.getStringProperty answers.
 */
package com.xiaomi.continuity.networking;

public enum PropertyType {
    PropBuildRegion(1),
    PropIpAddr(2),
    PropMarketName(3);

    private final int mValue;

    PropertyType(int value) {
        mValue = value;
    }

    public int toInteger() {
        return mValue;
    }
}
