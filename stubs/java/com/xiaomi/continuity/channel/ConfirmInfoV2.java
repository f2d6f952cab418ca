/*
 * Stand-in for the continuity SDK's ConfirmInfoV2 (see ContinuityChannelManager): the confirm
 * request with the user data the other side sent (client options, or the server's answer).
 */
package com.xiaomi.continuity.channel;

public class ConfirmInfoV2 {
    private final String mUserData;

    ConfirmInfoV2(String userData) {
        mUserData = userData;
    }

    public String getUserData() {
        return mUserData;
    }

    public ConfirmInfo toConfirmInfo() {
        return new ConfirmInfo();
    }
}
