/*
 * Stand-in for the continuity SDK's ServerChannelOptionsV2 (see ContinuityChannelManager): kept as
 * given; every client on the loopback setting is trusted.
 */
package com.xiaomi.continuity.channel;

import android.os.Bundle;

public class ServerChannelOptionsV2 {
    private final int mTrustLevel;
    private Bundle mOptionalValues;

    public ServerChannelOptionsV2(int trustLevel) {
        mTrustLevel = trustLevel;
    }

    public void setOptionalValues(Bundle optionalValues) {
        mOptionalValues = optionalValues;
    }
}
