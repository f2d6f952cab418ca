/*
 * Serves the audio RPC calls by unpacking each DistAudioObject and forwarding its ids and stream
 * parameters to the registered ServiceRpcInterfaceListener. The speaker and microphone close,
 * start and stop calls pass the id as its Gson JSON text and report true once it is forwarded.
 * openSpeaker first requires a peer address and key, while openMicrophone replies with this side's
 * address and key. A listener must be registered before any call arrives, because every forwarding
 * path uses mListener directly.
 */
package com.miui.audiomonitor.distaudio.message;

import android.util.Log;

import com.google.gson.Gson;

public class DistRpcInterfaceImpl implements DistRpcInterface {
    private static final String TAG = "DistRpcInterfaceImpl";

    /**
     * Set and cleared through register and unregister; the presenter reaches it through its shared
     * static instance.
     */
    private ServiceRpcInterfaceListener mListener;
    /**
     * Local endpoint that openMicrophone reports back. DistRpcServerPresenter.setParams writes it,
     * and it stays null or 0 until then.
     */
    public String localIp;
    public int localPort;
    public String localKey;

    @Override
    public boolean openSpeaker(DistAudioObject distAudioObject) {

        // A speaker is opened only when the caller supplied a key, an IP and a non-zero port;
        // otherwise false is returned and the listener is not called.
        if (distAudioObject.params.encryptKey != null && distAudioObject.params.ip != null
                && distAudioObject.params.port != 0) {
            Log.d(TAG, "open speaker client IP: " + distAudioObject.params.ip
                    + ", clientPort:" + distAudioObject.params.port);

            // The listener's result becomes the RPC reply, so a refused open reaches the remote
            // caller as false.
            if (!mListener.openSpeaker(distAudioObject.speakerId, distAudioObject.params.channels,
                    distAudioObject.params.bitDepth, distAudioObject.params.sampleRate,
                    distAudioObject.params.dynamicChange, distAudioObject.params.ip, distAudioObject.params.port,
                    distAudioObject.params.encryptKey)){
                Log.d(TAG,"openSpeaker: openSpeaker failed");
                return false;
            }
            Log.d(TAG, "open speaker before return true");
            return true;
        }
        return false;
    }

    @Override
    public boolean closeSpeaker(DistAudioObject distAudioObject) {
        Gson gson = new Gson();
        // Gson renders a String id as quoted JSON, so speaker id spk1 reaches the listener as
        // "spk1" including the quotes.
        if (!gson.toJson(distAudioObject.speakerId).equals("")) {
            mListener.closeSpeaker(gson.toJson(distAudioObject.speakerId));
            return true;
        }
        return false;
    }

    @Override
    public boolean startSpeakerStream(DistAudioObject distAudioObject) {
        Gson gson = new Gson();
        if (!gson.toJson(distAudioObject.speakerId).equals("")) {
            mListener.startSpeakerStream(gson.toJson(distAudioObject.speakerId));
            return true;
        }
        return false;
    }

    @Override
    public boolean stopSpeakerStream(DistAudioObject distAudioObject) {
        Gson gson = new Gson();
        if (!gson.toJson(distAudioObject.speakerId).equals("")) {
            mListener.stopSpeakerStream(gson.toJson(distAudioObject.speakerId));
            return true;
        }
        return false;
    }

    @Override
    public DistAudioObject.Params openMicrophone(DistAudioObject distAudioObject) {

        Gson gson = new Gson();
        // Each numeric field is round-tripped through Gson text: channels 2 becomes "2" and parses
        // back to 2, and dynamicChange true becomes "true" and then true.
        mListener.openMicrophone(gson.toJson(distAudioObject.micId),
                Integer.parseInt(gson.toJson(distAudioObject.params.channels)),
                Integer.parseInt(gson.toJson(distAudioObject.params.bitDepth)),
                Integer.parseInt(gson.toJson(distAudioObject.params.sampleRate)),
                Boolean.parseBoolean(gson.toJson(distAudioObject.params.dynamicChange)));

        // The reply carries only this device's ip, port and key for the peer to connect to; the
        // other Params fields stay at their defaults.
        DistAudioObject.Params mic = new DistAudioObject.Params();
        mic.ip = localIp;
        mic.port = localPort;
        mic.encryptKey = localKey;
        return mic;
    }

    @Override
    public boolean closeMicrophone(DistAudioObject distAudioObject) {
        Gson gson = new Gson();
        if (!gson.toJson(distAudioObject.micId).equals("")) {
            mListener.closeMicrophone(gson.toJson(distAudioObject.micId));
            return true;
        }
        return false;
    }

    @Override
    public boolean startMicrophoneStream(DistAudioObject distAudioObject) {
        Gson gson = new Gson();
        if (!gson.toJson(distAudioObject.micId).equals("")) {
            mListener.startMicrophoneStream(gson.toJson(distAudioObject.micId));
            return true;
        }
        return false;
    }

    @Override
    public boolean stopMicrophoneStream(DistAudioObject distAudioObject) {
        Gson gson = new Gson();
        if (!gson.toJson(distAudioObject.micId).equals("")) {
            mListener.stopMicrophoneStream(gson.toJson(distAudioObject.micId));
            return true;
        }
        return false;
    }

    public void registerDistRpcInterfaceListener(ServiceRpcInterfaceListener listener) {
        mListener = listener;
    }

    public void unregisterDistRpcInterfaceListener() {
        mListener = null;
    }
}
