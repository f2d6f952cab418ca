/*
 * Runs one MiPlayCastServer on a private single-thread worker. asyncInit builds and initializes
 * the server there and completes the init future with whether init returned 0; the caller waits on
 * that future, then calls start and write. Events from the server pass through mListener to the
 * StateCallback, which must be set before asyncInit because the listener calls it without a null
 * check. asyncDestroy queues stop and unInit behind any pending init and then shuts the worker
 * down.
 */
package com.miui.audiomonitor.distaudio.micast;

import android.content.Context;
import android.util.Log;

import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.PropertyType;
import com.xiaomi.miplay.mediacastio.common.MediaData;
import com.xiaomi.miplay.mediacastio.common.URI;
import com.xiaomi.miplay.mediacastio.server.MiPlayCastServer;
import com.xiaomi.miplay.mediacastio.server.MiplayCastServerListener;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sending end of one audio link: a MiPlay cast server that the peer's MiCastClient connects to.
 * Init and destroy run on the adapter's own worker thread.
 */
public class MiCastServer {
    private static final String TAG = "DAS_MiCastServer";

    private final Context mContext;
    private final String mServerName;
    private final String mLocalDeviceId;
    private final boolean mIsRemoteDevice;
    /**
     * One thread runs tasks in submission order, so a destroy queued after an init always runs
     * after it.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Completed once by the init task; later completions are ignored, so a second asyncInit cannot
     * change the result callers already saw.
     */
    private final CompletableFuture<Boolean> mInitFuture = new CompletableFuture<>();
    private MiPlayCastServer mServer;
    private StateCallback mStateCallback;
    /**
     * Only stored and returned here; volatile so a value set on one thread is seen by readers on
     * another.
     */
    private volatile String mRemoteDeviceId;
    /**
     * Written from the server's onStarted event and read by getLocalPort from other threads; stays
     * 0 until that event arrives.
     */
    private volatile int mLocalPort;

    /**
     * Events of the server. onStarted keeps nothing itself; the port is already stored when it runs.
     */
    public abstract static class StateCallback {
        public void onStarted(int localPort) {
        }

        public abstract void onConnected();

        public abstract void onDisconnected();

        public abstract void onError(int code, int msg);
    }

    private final MiplayCastServerListener mListener = new MiplayCastServerListener() {
        @Override
        public void onStarted(int port) {
            // Stored before forwarding, so a getLocalPort call made from inside the callback
            // already returns the new port.
            mLocalPort = port;
            mStateCallback.onStarted(port);
        }

        @Override
        public void onConnected() {
            mStateCallback.onConnected();
        }

        @Override
        public void onDisconnected() {
            mStateCallback.onDisconnected();
        }

        @Override
        public void onError(int code, int extra) {
            mStateCallback.onError(code, extra);
        }
    };

    public MiCastServer(Context context, String serverName, String localDeviceId, boolean isRemoteDevice) {
        mContext = context;
        mServerName = serverName;
        mLocalDeviceId = localDeviceId;
        mIsRemoteDevice = isRemoteDevice;
    }

    public void setStateCallback(StateCallback callback) {
        mStateCallback = callback;
    }

    public void asyncInit() {
        mWorker.execute(() -> {
            mServer = new MiPlayCastServer(mContext);
            // A remote-device server is addressed by type 2 and the local device id, otherwise by
            // type 1 and this device's IP with port 0; the port actually taken is reported later
            // through onStarted.
            URI uri = mIsRemoteDevice ? new URI(2, mLocalDeviceId) : new URI(1, getLocalIp() + ":0");
            int rc = mServer.init(uri, 0, mServerName, mListener);
            Log.d(TAG, "init " + mServerName + " rc " + rc);
            // A non-zero rc completes the future with false instead of failing it, so waiters
            // always get a plain boolean.
            mInitFuture.complete(rc == 0);
        });
    }

    public CompletableFuture<Boolean> getInitFuture() {
        return mInitFuture;
    }

    /**
     * mServer is assigned on the worker, so this needs the init future to have completed with true
     * first. The address is rebuilt from the current IP on each call.
     */
    public void start() {
        int rc = mServer.start(new URI(1, getLocalIp() + ":0"));
        Log.d(TAG, "start rc " + rc);
    }

    public void write(MediaData data) {
        mServer.write(data);
    }

    /**
     * The null check covers a destroy whose init task never created the server.
     */
    public void asyncDestroy() {
        mWorker.execute(() -> {
            if (mServer != null) {
                mServer.stop();
                mServer.unInit();
            }
        });
        // Tasks already queued, including the stop above, still run; any later asyncInit or
        // asyncDestroy is rejected by the executor.
        mWorker.shutdown();
    }

    public String getLocalIp() {
        // Looks up the IP address that the networking service holds for the local device id, the
        // same value used in the type-1 addresses above.
        return NetworkingManager.getInstance(mContext)
                .getStringProperty(mLocalDeviceId, PropertyType.PropIpAddr.toInteger());
    }

    public int getLocalPort() {
        return mLocalPort;
    }

    public void setRemoteDeviceId(String remoteDeviceId) {
        mRemoteDeviceId = remoteDeviceId;
    }

    public String getRemoteDeviceId() {
        return mRemoteDeviceId;
    }
}
