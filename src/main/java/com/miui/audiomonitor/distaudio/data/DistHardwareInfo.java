/*
 * A field-only holder. attr holds the channel count, sample rate and bit depth, and may be null,
 * which DistRpcClient.newObject checks.
 */
package com.miui.audiomonitor.distaudio.data;

/**
 * One remote hardware unit (MIC or SPEAKER) of a distributed audio device, as the
 * distributed-hardware service reports it. attr is parsed from the service's JSON attributes.
 */
public class DistHardwareInfo {
    public String dhType;
    public String dhOwner;
    public String dhId;
    public Attribute attr;

    public static class Attribute {
        public int channels;
        public int sampleRate;
        public int bitDepth;
    }
}
