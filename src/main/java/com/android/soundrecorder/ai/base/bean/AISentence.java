/*
 * Empty parcelable payload for recognition callbacks: nothing is written, and each read returns a
 * fresh instance.
 */
package com.android.soundrecorder.ai.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recognized sentence, as carried in the recognition callbacks. The app reads none of its
 * content, so it carries no fields.
 */
public class AISentence implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<AISentence> CREATOR = new Parcelable.Creator<AISentence>() {
        @Override
        public AISentence createFromParcel(Parcel source) {
            // Reads nothing back because writeToParcel writes nothing, so a parcel holding several
            // values stays aligned past this one.
            return new AISentence();
        }

        @Override
        public AISentence[] newArray(int size) {
            return new AISentence[size];
        }
    };
}
