/*
 * Wraps a MiPlayCastClient. asyncInit, start and asyncDestroy are queued on a single worker
 * thread, so they always run in call order. The init result is published through mInitFuture.
 * Library events pass through mListener to the StateCallback. The setters store addressing values
 * that start reads only when its queued task runs.
 */
package com.miui.audiomonitor.distaudio.micast;

import android.content.Context;
import android.util.Log;

import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.PropertyType;
import com.xiaomi.miplay.mediacastio.client.MiPlayCastClient;
import com.xiaomi.miplay.mediacastio.client.MiplayCastClientListener;
import com.xiaomi.miplay.mediacastio.common.MediaData;
import com.xiaomi.miplay.mediacastio.common.URI;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receiving end of one audio link: a MiPlay cast client that connects to the peer's MiCastServer.
 * Init, start and destroy run in order on the adapter's own worker thread.
 */
public class MiCastClient {
    private static final String TAG = "DAS_MiCastClient";

    private final Context mContext;
    private final String mClientName;
    private final String mLocalDeviceId;
    /**
     * Selects the URI form that init and start use: the device-id form when true, or the host:port
     * form when false.
     */
    private final boolean mIsRemoteDevice;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Completes with true only when init returned 0. It is never completed if the init task does
     * not run.
     */
    private final CompletableFuture<Boolean> mInitFuture = new CompletableFuture<>();
    private MiPlayCastClient mClient;
    /**
     * Must be set before asyncInit, because every listener event calls it without a null check.
     */
    private StateCallback mStateCallback;
    /**
     * These fields are volatile because they are written on callers' threads and read on the
     * worker thread.
     */
    private volatile String mRemoteDeviceId;
    private volatile String mServerIp;
    private volatile int mServerPort;
    private volatile String mMicId;

    /**
     * Events of the client; onReceiveData runs on the cast library's receiving thread.
     */
    public interface StateCallback {
        void onConnected();

        void onDisconnected();

        void onReceiveData(MediaData mediaData);

        void onError(int code, int msg);
    }

    private final MiplayCastClientListener mListener = new MiplayCastClientListener() {
        @Override
        public void onConnected() {
            mStateCallback.onConnected();
        }

        @Override
        public void onDisconnected() {
            mStateCallback.onDisconnected();
        }

        @Override
        public void onReceiveData(MediaData data) {
            mStateCallback.onReceiveData(data);
        }

        @Override
        public void onError(int what, int extra) {
            mStateCallback.onError(what, extra);
        }
    };

    public MiCastClient(Context context, String clientName, String localDeviceId, boolean isRemoteDevice) {
        mContext = context;
        mClientName = clientName;
        mLocalDeviceId = localDeviceId;
        mIsRemoteDevice = isRemoteDevice;
    }

    public void setStateCallback(StateCallback callback) {
        mStateCallback = callback;
    }

    public void asyncInit() {
        mWorker.execute(() -> {
            mClient = new MiPlayCastClient(mContext);
            String localIp = NetworkingManager.getInstance(mContext)
                    .getStringProperty(mLocalDeviceId, PropertyType.PropIpAddr.toInteger());
            // When addressing a remote device, init uses the local device id, and start later uses
            // mRemoteDeviceId.
            URI uri = mIsRemoteDevice ? new URI(2, mLocalDeviceId) : new URI(1, localIp + ":0");
            int rc = mClient.init(uri, 0, mClientName, mListener);
            Log.d(TAG, "init " + mClientName + " rc " + rc);
            mInitFuture.complete(rc == 0);
        });
    }

    public CompletableFuture<Boolean> getInitFuture() {
        return mInitFuture;
    }

    /**
     * Must be called before the start task runs, because start reads these values on the worker
     * thread, not at call time.
     */
    public void setServerIpAndPort(String ip, int port) {
        mServerIp = ip;
        mServerPort = port;
    }

    public void start() {
        mWorker.execute(() -> {
            // The chosen URI form must match the one used in asyncInit, since both follow
            // mIsRemoteDevice.
            URI uri = mIsRemoteDevice ? new URI(2, mRemoteDeviceId) : new URI(1, mServerIp + ":" + mServerPort);
            int rc = mClient.start(uri);
            Log.d(TAG, "start " + uri.uri + " rc " + rc);
        });
    }

    public void asyncDestroy() {
        mWorker.execute(() -> {
            // mClient is null if asyncInit was never queued before this task. Stop runs before
            // unInit.
            if (mClient != null) {
                mClient.stop();
                mClient.unInit();
            }
        });
        // Tasks already queued still finish. Calls to asyncInit or start after this are rejected
        // by the executor.
        mWorker.shutdown();
    }

    public void setRemoteDeviceId(String remoteDeviceId) {
        mRemoteDeviceId = remoteDeviceId;
    }

    public String getRemoteDeviceId() {
        return mRemoteDeviceId;
    }

    public void setMicId(String micId) {
        mMicId = micId;
    }

    public String getMicId() {
        // Only stored and returned here; this class never uses it itself.
        return mMicId;
    }
}
