/*
 * Binds the cast service app and passes the binder it receives to the native server proxy. On
 * connect it registers serverCallback with the service under name. The proxy's session events and
 * media plugin calls are forwarded to the app's listener and plugins. Every forwarded event
 * becomes a runnable on one HandlerThread, so listeners and plugins run one at a time in posting
 * order. init binds, starts the native side and waits briefly; unInit unbinds, stops the thread
 * and releases the native side.
 */
package com.xiaomi.miplay.mediacastio.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastOption;
import com.xiaomi.miplay.mediacastio.common.URI;
import com.xiaomi.miplay.mediacastio.plugin.MiPlayCastMediaPlugin;
import com.xiaomi.miplay.mediacastio.server.MiplayCastServerListener;
import com.xiaomi.miplay.mediacastio.server.natives.MiPlayCastServerCallback;
import com.xiaomi.miplay.mediacastio.server.natives.MiplayCastServerNativeProxy;

import java.util.function.Consumer;

/**
 * Server-side twin of client.CastClient: binds the cast service app, owns the native proxy and
 * hands native events to the app's listener and plugins, one at a time on its own HandlerThread.
 */
public final class CastSdk implements MiPlayCastServerCallback {
    public static final String TAG = "Miplay_CastSDK " + CastSdk.class.getSimpleName();

    public Context context;
    public HandlerThread handlerThread;
    /**
     * The thread and handler exist from the constructor until unInit. The posting code copies
     * handler into a local first, so once unInit nulls it, new events are simply dropped.
     */
    public Handler handler;
    public MiplayCastServerNativeProxy nativeProxy;
    /**
     * Replaced on every onServiceConnected, with either the in-process CastServer object or a
     * binder proxy to it. unInit clears it.
     */
    public CastServer remoteServer;
    /**
     * Plugins are read on the handler thread when each forwarded call runs. A plugin swapped in
     * after posting therefore receives calls that were already queued.
     */
    public MiPlayCastMediaPlugin primaryPlugin;
    public MiPlayCastMediaPlugin secondaryPlugin;
    public MiplayCastServerListener listener;
    /**
     * uri, mode and name go to initNative. name is also the id sent with connect, so all three
     * must be assigned before init is called.
     */
    public URI uri;
    public int mode;
    public String name;
    /**
     * True only between a bindService call that returned true and the next unInit. It keeps
     * unbindService from running twice.
     */
    public boolean bound = false;
    /**
     * Monitor on which init waits, for up to 1000 ms, while initialized is false.
     */
    public final Object lock = new Object();
    public boolean initialized = false;

    /** Handed to the native proxy for video (primary) and audio (secondary). */
    public MiPlayCastMediaPlugin primaryCallback = new PluginForwarder(true);
    public MiPlayCastMediaPlugin secondaryCallback = new PluginForwarder(false);

    /** Receives the native proxy's events and posts them to listener. */
    public MiplayCastServerListener serverListener = new MiplayCastServerListener() {
        @Override
        public void onStarted(int port) {
            post(l -> l.onStarted(port));
        }

        @Override
        public void onError(int what, int extra) {
            post(l -> l.onError(what, extra));
        }

        @Override
        public void onConnected() {
            post(MiplayCastServerListener::onConnected);
        }

        @Override
        public void onDisconnected() {
            post(MiplayCastServerListener::onDisconnected);
        }

        @Override
        public void onInfo(String what, String extra) {
            post(l -> l.onInfo(what, extra));
        }

        @Override
        public void onOutSurface(Surface surface) {
            post(l -> l.onOutSurface(surface));
        }
    };

    /**
     * A single instance for this object's whole life, so every connect after a rebind registers
     * the same callback object.
     */
    public ServerCallback serverCallback = new ServerCallback(this);

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            if (service == null) {
                remoteServer = null;
            } else {
                // queryLocalInterface returns the object itself when the service lives in this
                // process. Otherwise the binder is wrapped in a Stub.Proxy that marshals each
                // call.
                IInterface local = service.queryLocalInterface("com.xiaomi.miplay.mediacastio.server.IMiPlayCastServer");
                remoteServer = local instanceof CastServer ? (CastServer) local : new CastServer.Stub.Proxy(service);
            }
            // Copying the field into a local gives the null check and the call the same value.
            MiplayCastServerNativeProxy currentProxy = nativeProxy;
            if (currentProxy != null) {
                // The proxy receives the new handle, which is null if the binder was null, before
                // connect registers the callback.
                currentProxy.setIpcHandle(remoteServer);
            }
            Log.i(TAG, "onServiceConnected: ");
            CastServer currentServer = remoteServer;
            if (currentServer != null) {
                try {
                    currentServer.connect(name, serverCallback);
                } catch (RemoteException e) {
                    // A failed connect is only printed. The binding remains, and nothing retries
                    // until the next onServiceConnected.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: ");
            MiplayCastServerNativeProxy currentProxy = nativeProxy;
            if (currentProxy != null) {
                // Only the proxy is told. remoteServer keeps the old binder until a reconnect
                // replaces it or unInit clears it.
                currentProxy.onServiceDisconnected();
            }
        }
    };

    public CastSdk(Context context) {
        this.context = context;
        // The handler thread is started and its Handler built before the native proxy is created.
        handlerThread = new HandlerThread(CastSdk.class.getName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // The proxy receives this object as its MiPlayCastServerCallback.
        nativeProxy = new MiplayCastServerNativeProxy(this);
    }

    /**
     * Binds the cast service and creates the native server from uri, mode and name, then waits up
     * to 1000 ms for the service's init callback. True when both the bind and the native init
     * succeeded.
     */
    public boolean init() {
        Intent serviceIntent = new Intent()
                .setPackage(MiPlayCastOption.getCastServicePackageName())
                .setAction("com.xiaomi.miplay.cast.action.SERVER");
        // Reset before binding so that a true left over from an earlier init cannot skip this
        // call's wait.
        initialized = false;
        // BIND_AUTO_CREATE starts the service if it is not running. A false result means no
        // binding was made, so native init is skipped and false is returned.
        boolean ret = context.bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_INCLUDE_CAPABILITIES);
        Log.i(TAG, "initServer ret:" + ret);
        if (ret) {
            bound = true;
            // initNative must return 0; any other code makes init return false, though the binding
            // stays in place until unInit.
            ret = nativeProxy.initNative(uri, mode, name) == 0;
            Log.i(TAG, "initNative end " + ret);
        }
        if (ret) {
            synchronized (lock) {
                // If initialized was already true when the lock was taken, no wait happens. An
                // interrupt or the 1000 ms timeout only ends the wait; ret is returned unchanged
                // either way.
                if (!initialized) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "catch lock exception");
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Unbinds, stops the handler thread and releases the native server; -1 when already done.
     */
    public int unInit() {
        // bound is cleared before unbindService, so a repeat call does not unbind again.
        if (bound) {
            Log.i(TAG, "unbindService");
            bound = false;
            context.unbindService(serviceConnection);
        }
        if (handlerThread != null) {
            // quitSafely still runs messages that are already due. Those runnables read listener
            // or the plugins when they run, and listener is set to null just below.
            handlerThread.quitSafely();
        }
        handlerThread = null;
        handler = null;
        remoteServer = null;
        listener = null;
        // nativeProxy becomes null only at the end of a first unInit. A second call therefore
        // skips native cleanup and returns -1.
        if (nativeProxy == null) {
            Log.i(TAG, "unInit mServerProxy is null");
            return -1;
        }
        int ret = nativeProxy.unInitNative();
        nativeProxy = null;
        return ret;
    }

    /**
     * Events keep their order because all of them go to the same single-threaded handler. With no
     * handler, as after unInit, the event is dropped.
     */
    private void post(Consumer<MiplayCastServerListener> event) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.post(() -> {
                // listener is read when the runnable runs, not when it was posted, so a listener
                // set in between still receives the event.
                MiplayCastServerListener currentListener = listener;
                if (currentListener != null) {
                    event.accept(currentListener);
                }
            });
        }
    }

    /**
     * Posts each plugin call to the handler thread and returns 0 at once.
     */
    private final class PluginForwarder extends MiPlayCastMediaPlugin {
        private final boolean primary;

        PluginForwarder(boolean primary) {
            this.primary = primary;
        }

        private int post(Consumer<MiPlayCastMediaPlugin> call) {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.post(() -> {
                    // Whether this forwarder serves the primary or the secondary slot is fixed at
                    // construction. The plugin object in that slot is read at run time.
                    MiPlayCastMediaPlugin plugin = primary ? primaryPlugin : secondaryPlugin;
                    if (plugin != null) {
                        call.accept(plugin);
                    }
                });
            }
            // 0 is returned even when no handler exists or no plugin is set. The native side never
            // sees a plugin's own return value.
            return 0;
        }

        @Override
        public int onInit(MiPlayCastMediaInfo mediaInfo) {
            return post(p -> p.onInit(mediaInfo));
        }

        @Override
        public int onStart() {
            return post(MiPlayCastMediaPlugin::onStart);
        }

        @Override
        public int onStop() {
            return post(MiPlayCastMediaPlugin::onStop);
        }

        @Override
        public int onPause() {
            return post(MiPlayCastMediaPlugin::onPause);
        }

        @Override
        public int onResume() {
            return post(MiPlayCastMediaPlugin::onResume);
        }

        @Override
        public int onRequestIDR() {
            return post(MiPlayCastMediaPlugin::onRequestIDR);
        }

        @Override
        public int onChangeMediaAttribute(int what, MiPlayCastMediaInfo mediaInfo) {
            return post(p -> p.onChangeMediaAttribute(what, mediaInfo));
        }
    }

    /**
     * The callback handed to the cast service; CastServerCallback.Stub dispatches into it.
     */
    public static final class ServerCallback extends CallbackStub {
        public final CastSdk outer;

        public ServerCallback(CastSdk outer) {
            this.outer = outer;
        }

        public void onDescriptor(ParcelFileDescriptor pfd, String key) {
            // Only the descriptor's raw int and its key reach the native proxy. pfd must be
            // non-null here.
            outer.nativeProxy.setFileDescribe(pfd.getFd(), key);
            Log.d(TAG, "server onFiledReady: key " + key);
        }
    }
}
