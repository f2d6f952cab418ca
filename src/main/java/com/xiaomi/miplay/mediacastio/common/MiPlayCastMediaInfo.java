/*
 * A plain holder of one cast session's video, audio, transport-flag and key settings. Each field
 * is read and written only through its own getter or setter. Values are stored exactly as passed,
 * with no range check, conversion or copying.
 */
package com.xiaomi.miplay.mediacastio.common;

/**
 * Media attributes handed between the app, the cast SDK and its plugins. Values that were never set
 * stay 0 or null.
 */
public class MiPlayCastMediaInfo {
    /**
     * sceneType has only a getter, like the cur* fields, audioBytesPerFrame, the flags and the key
     * arrays below; no code in this class assigns any of them.
     */
    private int sceneType;
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private int videoBitrate;
    private int videoProfile;
    private int videoLevel;
    /**
     * The cur* values are separate fields from videoWidth, videoHeight and videoFps. The setters
     * for the configured values never touch them, so the two sets can differ.
     */
    private int curVideoWidth;
    private int curVideoHeight;
    private int curVideoFps;
    private int audioSamplerate;
    private int audioChannels;
    private int audioSamplebits;
    private int audioBitrate;
    private int audioBytesPerFrame;
    /**
     * These flags are ints, not booleans, and this class gives no meaning to any value. Whether a
     * nonzero value means enabled is left to the code that reads them.
     */
    private int useEncrypt;
    private int useLyraChannel;
    private int enableRtsp;
    private int enableMpt;
    private int enableRtspFastOpen;
    /**
     * Format names are kept as given, with no check on case or content.
     */
    private String videoFormat;
    private String audioFormat;
    /**
     * The key, iv and auth arrays are stored and returned by reference. A caller that writes into
     * a returned array therefore changes what every later getter call on this object sees.
     */
    private byte[] encryptkey;
    private byte[] encryptIv;
    private byte[] authkey;

    public int getSceneType() {
        return sceneType;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Like every setter here, this overwrites the field unchecked. For example, setVideoWidth(-1)
     * is stored and later returned as -1.
     */
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getVideoProfile() {
        return videoProfile;
    }

    public void setVideoProfile(int videoProfile) {
        this.videoProfile = videoProfile;
    }

    public int getVideoLevel() {
        return videoLevel;
    }

    public void setVideoLevel(int videoLevel) {
        this.videoLevel = videoLevel;
    }

    public int getCurVideoWidth() {
        return curVideoWidth;
    }

    public int getCurVideoHeight() {
        return curVideoHeight;
    }

    public int getCurVideoFps() {
        return curVideoFps;
    }

    public int getAudioSamplerate() {
        return audioSamplerate;
    }

    public void setAudioSamplerate(int audioSamplerate) {
        this.audioSamplerate = audioSamplerate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioSamplebits() {
        return audioSamplebits;
    }

    public void setAudioSamplebits(int audioSamplebits) {
        this.audioSamplebits = audioSamplebits;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getAudioBytesPerFrame() {
        return audioBytesPerFrame;
    }

    public int getUseEncrypt() {
        return useEncrypt;
    }

    public int getUseLyraChannel() {
        return useLyraChannel;
    }

    public int getEnableRtsp() {
        return enableRtsp;
    }

    public int getEnableMpt() {
        return enableMpt;
    }

    public int getEnableRtspFastOpen() {
        return enableRtspFastOpen;
    }

    public String getVideoFormat() {
        return videoFormat;
    }

    public void setVideoFormat(String videoFormat) {
        this.videoFormat = videoFormat;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public byte[] getEncryptkey() {
        return encryptkey;
    }

    public byte[] getEncryptIv() {
        return encryptIv;
    }

    public byte[] getAuthkey() {
        return authkey;
    }
}
