/*
 * Keeps at most one bound device at a time. Each binding gets a fresh future, which the connection
 * callbacks complete or fail only while their device id is still the current one. Every rpc method
 * takes the current future on the calling thread. A ThreadUtils task then waits up to
 * CONNECT_TIMEOUT_S for that future, makes the remote call and passes the reply to the matching
 * IDistAudioManager post method. setServiceForDevice must come before the rpc calls, and release
 * is final.
 */
package com.miui.audiomonitor.distaudio.message;

import android.content.Context;
import android.util.Log;

import com.miui.audiomonitor.distaudio.data.DistHardwareInfo;
import com.miui.audiomonitor.distaudio.service.IDistAudioManager;
import com.miui.audiomonitor.distaudio.utils.ThreadUtils;
import com.xiaomi.json.rpc.RpcManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * PHONE side of the RPC: binds the pad's DistRpcInterface and calls it off the main thread. Each
 * reply goes back to IDistAudioManager through its post methods.
 */
public class DistRpcClient {
    private static final String TAG = "DAS_DistRpcClient";
    /**
     * Seconds each call waits for the binding. After that, get throws TimeoutException and the
     * manager is not notified.
     */
    private static final long CONNECT_TIMEOUT_S = 20;

    private final Context mContext;
    private final IDistAudioManager mDistAudioManager;
    /** The RPC library refuses the main thread, so binds and unbinds run here, in order. */
    private final ExecutorService mBindExecutor = Executors.newSingleThreadExecutor();
    /**
     * Device whose service is bound or being bound. It is null before the first bind, after
     * release and after a loss, so a later setServiceForDevice with the same id binds again.
     */
    private String mDeviceId;
    /**
     * Completed once with the service, or completed exceptionally on loss. It is replaced on each
     * device switch and never reset.
     */
    private CompletableFuture<DistRpcInterface> mService = new CompletableFuture<>();

    /**
     * One connection object serves every bind. Its callbacks carry the device id, which is what
     * lets stale events be ignored.
     */
    private final RpcManager.FunctionServiceConnection<DistRpcInterface> mConnection =
            new RpcManager.FunctionServiceConnection<DistRpcInterface>()
                    .setOnServiceConnectedCallback2((deviceId, component, service, extras) -> {
                        Log.i(TAG, "rpc connected " + deviceId + ", version " + extras.get("version"));
                        onServiceConnected(deviceId, service);
                    })
                    .setOnServiceDisconnectedCallback((deviceId, component) ->
                            onServiceLost(deviceId, "disconnected"))
                    .setOnServiceConnectFailedCallback((deviceId, component, code, reason) ->
                            onServiceLost(deviceId, "connect failed " + code + " " + reason));

    public DistRpcClient(Context context, IDistAudioManager distAudioManager) {
        mContext = context;
        mDistAudioManager = distAudioManager;
    }

    public void initRpcClient() {
        // Only logs; binding happens in setServiceForDevice.
        Log.d(TAG, "initRpcClient");
    }

    public synchronized void release() {
        Log.d(TAG, "release");
        // The id is taken and cleared under the lock, so later connection callbacks for it fail
        // the id checks and are ignored.
        String deviceId = mDeviceId;
        mDeviceId = null;
        mBindExecutor.execute(() -> unbind(deviceId));
        // The queued unbind still runs. After shutdown, execute throws RejectedExecutionException,
        // so setServiceForDevice must not be called again.
        mBindExecutor.shutdown();
    }

    /**
     * Binds the RPC service of the given device, unless it is bound already. Calls made after this
     * wait for the connection.
     */
    public synchronized void setServiceForDevice(String deviceId) {
        // deviceId must be non-null. Asking for the current device keeps the existing binding and
        // future.
        if (deviceId.equals(mDeviceId)) {
            return;
        }
        String oldDeviceId = mDeviceId;
        // Calls that already captured the previous future keep waiting on it, and end at their own
        // timeout.
        CompletableFuture<DistRpcInterface> service = new CompletableFuture<>();
        mDeviceId = deviceId;
        mService = service;
        mBindExecutor.execute(() -> {
            // Unbinding the old device and binding the new one run as one task on the single
            // thread, so binds for successive devices never interleave.
            unbind(oldDeviceId);
            try {
                RpcManager.getInstance(mContext).bindService(deviceId, DistRpcInterface.class, mConnection);
            } catch (Exception e) {
                Log.e(TAG, "bindService " + deviceId, e);
                // A bind that throws fails the future at once, so waiting calls end with
                // ExecutionException instead of waiting for the timeout.
                onServiceLost(deviceId, e.getMessage());
            }
        });
    }

    private void unbind(String deviceId) {
        if (deviceId == null) {
            return;
        }
        try {
            RpcManager.getInstance(mContext).unbindService(deviceId, DistRpcInterface.class, mConnection);
        } catch (Exception e) {
            Log.w(TAG, "unbindService " + deviceId + ": " + e.getMessage());
        }
    }

    private synchronized void onServiceConnected(String deviceId, DistRpcInterface service) {
        // A connection for a device that is no longer current does not complete the future.
        if (deviceId.equals(mDeviceId)) {
            mService.complete(service);
        }
    }

    private synchronized void onServiceLost(String deviceId, String reason) {
        Log.w(TAG, "rpc service of " + deviceId + " lost: " + reason);
        if (deviceId.equals(mDeviceId)) {
            mDeviceId = null;
            mService.completeExceptionally(new IllegalStateException(reason));
        }
    }

    private synchronized CompletableFuture<DistRpcInterface> service() {
        return mService;
    }

    /**
     * Copies channels, bit depth and sample rate from attr when present; otherwise they stay 0.
     */
    private static DistAudioObject newObject(DistHardwareInfo info, boolean dynamicChange) {
        DistAudioObject obj = new DistAudioObject();
        obj.params = new DistAudioObject.Params();
        if (info.attr != null) {
            obj.params.channels = info.attr.channels;
            obj.params.bitDepth = info.attr.bitDepth;
            obj.params.sampleRate = info.attr.sampleRate;
        }
        obj.params.dynamicChange = dynamicChange;
        return obj;
    }

    public void rpcOpenSpeaker(String localDeviceId, DistHardwareInfo info, boolean dynamicChange,
            String ip, int port, String encryptKey) {
        DistAudioObject obj = newObject(info, dynamicChange);
        obj.speakerId = localDeviceId;
        obj.params.ip = ip;
        obj.params.port = port;
        obj.params.encryptKey = encryptKey;
        // The future is captured before posting, so a device switch that happens later cannot
        // redirect this call.
        CompletableFuture<DistRpcInterface> service = service();
        ThreadUtils.post(() -> {
            DistAudioObject reply = new DistAudioObject();
            reply.speakerId = localDeviceId;
            // get throws TimeoutException after 20 s, or ExecutionException if the binding failed.
            // In both cases the remote call and postOpenSpeaker are skipped. The reply object
            // carries only speakerId and the status.
            reply.returnStatus = service.get(CONNECT_TIMEOUT_S, TimeUnit.SECONDS).openSpeaker(obj);
            Log.d(TAG, "rpcOpenSpeaker: " + reply.returnStatus);
            mDistAudioManager.postOpenSpeaker(reply);
        });
    }

    public void rpcOpenMicrophone(String localDeviceId, DistHardwareInfo info, boolean dynamicChange) {
        DistAudioObject obj = newObject(info, dynamicChange);
        obj.micId = localDeviceId;
        CompletableFuture<DistRpcInterface> service = service();
        ThreadUtils.post(() -> {
            DistAudioObject reply = new DistAudioObject();
            reply.micId = localDeviceId;
            // The pad's returned parameters become the reply's params, and the reply is tagged
            // with the local micId.
            reply.params = service.get(CONNECT_TIMEOUT_S, TimeUnit.SECONDS).openMicrophone(obj);
            Log.d(TAG, "rpcOpenMicrophone: " + reply.params.ip + ":" + reply.params.port);
            mDistAudioManager.postOpenMicrophone(reply);
        });
    }

    public void rpcStartSpeakerStream(String speakerId) {
        DistAudioObject obj = new DistAudioObject();
        obj.speakerId = speakerId;
        CompletableFuture<DistRpcInterface> service = service();
        ThreadUtils.post(() -> {
            // The request object is reused as the reply, carrying the returned status with the
            // same speakerId.
            obj.returnStatus = service.get(CONNECT_TIMEOUT_S, TimeUnit.SECONDS).startSpeakerStream(obj);
            mDistAudioManager.postStartSpeakerStream(obj);
        });
    }

    public void rpcStartMicStream(String micId) {
        DistAudioObject obj = new DistAudioObject();
        obj.micId = micId;
        CompletableFuture<DistRpcInterface> service = service();
        ThreadUtils.post(() -> {
            obj.returnStatus = service.get(CONNECT_TIMEOUT_S, TimeUnit.SECONDS).startMicrophoneStream(obj);
            Log.d(TAG, "rpcStartMicStream: " + obj.returnStatus);
            mDistAudioManager.postStartMicStream(obj);
        });
    }
}
