/*
 * Declares the pad-side service that the phone calls through DistRpcClient. The speaker and
 * microphone each have open, start-stream, stop-stream and close operations. Each returns a
 * success flag, except openMicrophone, which returns stream parameters.
 */
package com.miui.audiomonitor.distaudio.message;

import com.xiaomi.json.rpc.RpcCore;
import com.xiaomi.json.rpc.RpcOptions;

/**
 * The PAD's RPC service that the PHONE calls to open and close the pad's speaker and microphone.
 * The server registers under the app's own package name, so packageName must be that name.
 */
@RpcCore.Service(packageName = "com.miui.audiomonitor", name = "DistRpcInterface",
        handleName = "distAudio", interfaces = DistRpcInterface.class)
@RpcOptions.ServerOptions(extrasSupplier = ServerExtrasSupplier.class)
public interface DistRpcInterface {
    boolean openSpeaker(DistAudioObject distAudioObject);

    boolean closeSpeaker(DistAudioObject distAudioObject);

    boolean startSpeakerStream(DistAudioObject distAudioObject);

    boolean stopSpeakerStream(DistAudioObject distAudioObject);

    /**
     * The returned Params are forwarded to the manager as the reply's params.
     */
    DistAudioObject.Params openMicrophone(DistAudioObject distAudioObject);

    boolean closeMicrophone(DistAudioObject distAudioObject);

    boolean startMicrophoneStream(DistAudioObject distAudioObject);

    boolean stopMicrophoneStream(DistAudioObject distAudioObject);
}
