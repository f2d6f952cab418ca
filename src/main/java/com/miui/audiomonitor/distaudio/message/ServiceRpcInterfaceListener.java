/*
 * Callback contract that DistRpcInterfaceImpl forwards incoming speaker and microphone RPC calls
 * to, one method per call.
 */
package com.miui.audiomonitor.distaudio.message;

public interface ServiceRpcInterfaceListener {
    /**
     * The only method whose result is used: its boolean becomes the reply to the remote
     * openSpeaker call.
     */
    boolean openSpeaker(String speakerId, int channels, int bitDepth, int sampleRate,
                     boolean dynamicChange, String ip, int port, String encryptKey);

    void closeSpeaker(String speakerId);

    void startSpeakerStream(String speakerId);

    void stopSpeakerStream(String speakerId);

    void openMicrophone(String micId, int channels, int bitDepth, int sampleRate,
                        boolean dynamicChange);

    void closeMicrophone(String micId);

    void startMicrophoneStream(String micId);

    void stopMicrophoneStream(String micId);
}
