/*
 * A shared request and reply shape. A request sets speakerId or micId plus params; a reply fills
 * returnStatus or, for opening the microphone, params.
 */
package com.miui.audiomonitor.distaudio.message;

/**
 * Argument and reply of the DistRpcInterface calls, carried as JSON. speakerId and micId hold the
 * calling phone's device id.
 */
public class DistAudioObject {
    public String speakerId;
    public String micId;
    public Params params;
    public boolean returnStatus;

    public static class Params {
        public int channels;
        public int bitDepth;
        public int sampleRate;
        public boolean dynamicChange;
        public String ip;
        public int port;
        /**
         * Together with ip and port, this is set only for speaker-open requests in DistRpcClient.
         */
        public String encryptKey;

        public Params() {
        }
    }
}
