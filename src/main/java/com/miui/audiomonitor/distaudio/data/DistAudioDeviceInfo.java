/*
 * Describes a remote device as an immutable id, name and type, built through Builder, plus a
 * mutable list of its hardware units. Only the three identity fields are parceled, read back in
 * the order they are written. DistAudioRoute reuses this parcel layout unchanged.
 */
package com.miui.audiomonitor.distaudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A remote device that offers distributed audio. Only id, name and type cross the binder; the
 * hardware list is kept by the service side.
 */
public class DistAudioDeviceInfo implements Parcelable {
    private final String mDeviceId;
    private final String mDeviceName;
    private final int mDeviceType;
    /**
     * CopyOnWriteArrayList lets one thread iterate while another adds or removes entries. The list
     * is never parceled, so an instance created from a parcel starts with it empty.
     */
    public final List<DistHardwareInfo> mHwAttrs = new CopyOnWriteArrayList<>();

    private DistAudioDeviceInfo(String deviceId, String deviceName, int deviceType) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mDeviceType = deviceType;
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
        // Prints only the number of hardware units, not their details.
        return "DistAudioDeviceInfo{id=" + mDeviceId + ", name=" + mDeviceName + ", type=" + mDeviceType
                + ", hw=" + mHwAttrs.size() + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (string, string, int) must match the reads in CREATOR.createFromParcel.
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceName);
        dest.writeInt(mDeviceType);
    }

    public static final Creator<DistAudioDeviceInfo> CREATOR = new Creator<DistAudioDeviceInfo>() {
        @Override
        public DistAudioDeviceInfo createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the three reads follow the
            // order of writeToParcel.
            return new DistAudioDeviceInfo(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public DistAudioDeviceInfo[] newArray(int size) {
            return new DistAudioDeviceInfo[size];
        }
    };

    public static class Builder {
        private String mDeviceId;
        private String mDeviceName;
        /**
         * Fields that are never set are passed as null or 0 to the built instance.
         */
        private int mDeviceType;

        public Builder setDeviceId(String deviceId) {
            mDeviceId = deviceId;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            mDeviceName = deviceName;
            return this;
        }

        public Builder setDeviceType(int deviceType) {
            mDeviceType = deviceType;
            return this;
        }

        public DistAudioDeviceInfo build() {
            return new DistAudioDeviceInfo(mDeviceId, mDeviceName, mDeviceType);
        }
    }
}
