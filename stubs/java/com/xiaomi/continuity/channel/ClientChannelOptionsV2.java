/*
 * Stand-in for the continuity SDK's ClientChannelOptionsV2 (see ContinuityChannelManager). Over
 * loopback only the timeout (connect, ms) and the user data are used; the rest is kept.
 */
package com.xiaomi.continuity.channel;

import android.os.Bundle;

public class ClientChannelOptionsV2 {
    private int mTrustLevel;
    private int mConnectMediumType;
    private int mTimeout;
    private Bundle mOptionalValues;
    private String mUserData;

    public void setTrustLevel(int trustLevel) {
        mTrustLevel = trustLevel;
    }

    public void setConnectMediumType(int connectMediumType) {
        mConnectMediumType = connectMediumType;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void setOptionalValues(Bundle optionalValues) {
        mOptionalValues = optionalValues;
    }

    public void setUserData(String userData) {
        mUserData = userData;
    }

    int getTimeout() {
        return mTimeout;
    }

    String getUserData() {
        return mUserData;
    }
}
