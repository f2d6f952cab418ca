/*
 * Owns the single RPC server that exposes DistRpcInterfaceImpl through RpcManager, and starts and
 * stops it on a background thread. The implementation is held in static fields, so setParams and
 * the listener registration act on the same object the service publishes, whether or not an
 * instance exists. getInstance must run before startDistRpcService or stopDistRpcService, since
 * the constructor is what creates the executor they submit to.
 */
package com.miui.audiomonitor.distaudio.message;

import android.content.Context;
import android.util.Log;

import com.xiaomi.json.rpc.RpcManager;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DistRpcServerPresenter {
    private static final String TAG = "DistRpcServer";

    private static volatile DistRpcServerPresenter sInstance;

    private final Context mContext;
    /**
     * One implementation is shared by all callers; rpcInt is the same object, seen through the
     * interface type that RpcManager registers.
     */
    private static final DistRpcInterfaceImpl impl = new DistRpcInterfaceImpl();
    private static final DistRpcInterface rpcInt = impl;
    /**
     * Single-thread executor, so a start followed by a stop run in the order they were submitted
     * and never overlap.
     */
    private static Executor mExecutor = null;

    /**
     * The client connect and disconnect callbacks only log the client and device ids.
     */
    private final RpcManager.FunctionClientConnectionListener mClientConnectionListener =
            new RpcManager
                    .FunctionClientConnectionListener()
                    .setOnRpcClientConnectedListener(
                            DistRpcServerPresenter.this::onRpcClientConnected)
                    .setOnRpcClientDisconnectedListener(
                            DistRpcServerPresenter.this::onRpcClientDisconnected);
    private final RpcManager.RpcServerDeathRecipient<DistRpcInterface> mDeathRecipient =
            this::onServiceDeath;

    private DistRpcServerPresenter(Context context) {
        Objects.requireNonNull(context);
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not pin a shorter-lived context.
        mContext = context.getApplicationContext();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public static synchronized DistRpcServerPresenter getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DistRpcServerPresenter.class) {
                if (sInstance == null) {
                    sInstance = new DistRpcServerPresenter(context);
                }
            }
        }

        return sInstance;
    }

    public void startDistRpcService() {
        Log.d(TAG, "startDistRpcService");
        mExecutor.execute(
                () -> {
                    // Failures from RpcManager are logged and swallowed; the caller is not told
                    // whether the service started.
                    try {
                        RpcManager.getInstance(mContext)
                                .startService(
                                        rpcInt,
                                        mDeathRecipient,
                                        mClientConnectionListener);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    public void stopDistRpcService() {
        Log.d(TAG, "stopDistRpcService");
        mExecutor.execute(
                () -> {
                    try {
                        RpcManager.getInstance(mContext).stopService(rpcInt);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    /**
     * Static, so it can be called before any instance exists; the next openMicrophone call returns
     * these values to the peer.
     */
    public static void setParams(String ip, int port, String key) {
        Log.d(TAG, "setParams: ip:port " + ip + ":" + port);
        impl.localIp = ip;
        impl.localPort = port;
        impl.localKey = key;
    }

    public static void registerRpcInterfaceListener(ServiceRpcInterfaceListener listener) {
        impl.registerDistRpcInterfaceListener(listener);
    }

    public static void unregisterRpcInterfaceListener() {
        impl.unregisterDistRpcInterfaceListener();
    }

    /**
     * Only logs; the service is not restarted here.
     */
    private void onServiceDeath(DistRpcInterface service) {
        Log.e(TAG, "DistRpcService died");
    }

    private void onRpcClientConnected(String clientId, String deviceId) {
        Log.i(
                TAG,
                "onRpcClientConnected clientId:" + clientId + ", deviceId:" + deviceId);
    }

    private void onRpcClientDisconnected(String clientId, String deviceId) {
        Log.i(
                TAG,
                "onRpcClientDisconnected clientId:" + clientId + ", deviceId:" + deviceId);
    }
}
