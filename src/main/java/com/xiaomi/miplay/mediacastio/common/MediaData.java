/*
 * Holds one media frame: type, byte array, valid length and presentation time, filled by the
 * Builder. The Builder writes straight into a single instance, and create returns that same
 * object, so setters called after create change the MediaData already handed out.
 */
package com.xiaomi.miplay.mediacastio.common;

/**
 * One media frame: its type (0, 1 or 2; 1 is audio), bytes, length and presentation time.
 */
public class MediaData {
    private int mediaType;
    private byte[] mediaData;
    /**
     * Kept apart from the array's length, so only the first mediaDataLen bytes need be valid.
     */
    private int mediaDataLen;
    private long mediaPts;

    public int getMediaType() {
        return mediaType;
    }

    public byte[] getMediaData() {
        return mediaData;
    }

    public int getMediaDataLen() {
        return mediaDataLen;
    }

    public long getMediaPts() {
        return mediaPts;
    }

    public static class Builder {
        private final MediaData data = new MediaData();

        public Builder setMediaType(int mediaType) {
            data.mediaType = mediaType;
            return this;
        }

        public Builder setMediaData(byte[] mediaData) {
            // Stores the array reference itself; later changes by the caller show through in the
            // frame.
            data.mediaData = mediaData;
            return this;
        }

        public Builder setMediaDataLen(int mediaDataLen) {
            data.mediaDataLen = mediaDataLen;
            return this;
        }

        public Builder setMediaPts(long mediaPts) {
            data.mediaPts = mediaPts;
            return this;
        }

        public MediaData create() {
            // Returns the builder's own instance every time, so two create calls give the same
            // object.
            return data;
        }
    }
}
