/*
 * Wraps the target device of a route. Its parcel form is exactly the device info's three fields,
 * and equality and hashing use only the device id.
 */
package com.miui.audiomonitor.distaudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The route of a call's audio to one remote device. Two routes are equal when they lead to the
 * same device id.
 */
public class DistAudioRoute implements Parcelable {
    private final DistAudioDeviceInfo mDeviceInfo;

    public DistAudioRoute(DistAudioDeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public DistAudioDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public boolean equals(Object o) {
        // Routes to the same id are equal even if their name or type differs, so sets and maps
        // keep only one route per device.
        return o instanceof DistAudioRoute
                && Objects.equals(mDeviceInfo.getDeviceId(), ((DistAudioRoute) o).mDeviceInfo.getDeviceId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mDeviceInfo.getDeviceId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No extra fields are written, which is why CREATOR can delegate straight to
        // DistAudioDeviceInfo.CREATOR.
        mDeviceInfo.writeToParcel(dest, flags);
    }

    public static final Creator<DistAudioRoute> CREATOR = new Creator<DistAudioRoute>() {
        @Override
        public DistAudioRoute createFromParcel(Parcel in) {
            return new DistAudioRoute(DistAudioDeviceInfo.CREATOR.createFromParcel(in));
        }

        @Override
        public DistAudioRoute[] newArray(int size) {
            return new DistAudioRoute[size];
        }
    };
}
