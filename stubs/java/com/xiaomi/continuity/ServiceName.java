/*
 * Stand-in for the continuity SDK's ServiceName (see LoopbackSetting): a package and service name
 * that a channel listener registers under and a client dials.
 */
package com.xiaomi.continuity;

import java.util.Objects;

public final class ServiceName {
    private final String mPackageName;
    private final String mName;

    public ServiceName(String packageName, String name) {
        mPackageName = Objects.requireNonNull(packageName);
        mName = Objects.requireNonNull(name);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceName)) return false;
        ServiceName that = (ServiceName) o;
        return mPackageName.equals(that.mPackageName) && mName.equals(that.mName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPackageName, mName);
    }

    @Override
    public String toString() {
        return mPackageName + "/" + mName;
    }
}
