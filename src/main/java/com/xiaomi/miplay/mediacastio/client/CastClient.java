/*
 * Binds to a cast service, starts a native client through MiplayCastClientNativeProxy, and relays
 * its events to an app listener and to two media plugins. Most methods of primaryCallback,
 * secondaryCallback and clientListener turn each call into a Message on a private HandlerThread,
 * so ClientHandler calls listener, primaryPlugin and secondaryPlugin on that one thread, whatever
 * thread raised the event. uri, mode, clientName, listener and the plugins are public fields that
 * init and the handler read. init binds the service and starts the native side; unInit unbinds,
 * stops the thread and drops every callback reference. MSG_CLIENT_ERROR is posted at most once per
 * instance, because both paths that post it share errorReported.
 */
package com.xiaomi.miplay.mediacastio.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.miplay.mediacastio.client.MiplayCastClientListener;
import com.xiaomi.miplay.mediacastio.CastSdkApi;
import com.xiaomi.miplay.mediacastio.client.natives.MiplayCastClientNativeProxy;
import com.xiaomi.miplay.mediacastio.common.MediaData;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastOption;
import com.xiaomi.miplay.mediacastio.common.URI;
import com.xiaomi.miplay.mediacastio.plugin.MiPlayCastMediaPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CastClient implements CastSdkApi {
    /**
     * Message codes: 101 to 106 carry client events to listener, 1001 to 1007 carry primary plugin
     * events, and 2001 to 2006 carry secondary plugin events; each is handled by one case of
     * ClientHandler.
     */
    private static final int MSG_CLIENT_STARTED = 101;
    private static final int MSG_CLIENT_CONNECT = 102;
    private static final int MSG_CLIENT_DISCONNECT = 103;
    private static final int MSG_CLIENT_ERROR = 104;
    private static final int MSG_CLIENT_INFO = 105;
    private static final int MSG_CLIENT_RECEIVEDATA = 106;
    private static final int MSG_CLIENT_PRIMARY_INIT = 1001;
    private static final int MSG_CLIENT_PRIMARY_START = 1002;
    private static final int MSG_CLIENT_PRIMARY_STOP = 1003;
    private static final int MSG_CLIENT_PRIMARY_PAUSE = 1004;
    private static final int MSG_CLIENT_PRIMARY_RESUME = 1005;
    private static final int MSG_CLIENT_PRIMARY_REQUEST_IDR = 1006;
    private static final int MSG_CLIENT_PRIMARY_CHANGEATTR = 1007;
    private static final int MSG_CLIENT_SECONDARY_INIT = 2001;
    private static final int MSG_CLIENT_SECONDARY_START = 2002;
    private static final int MSG_CLIENT_SECONDARY_STOP = 2003;
    private static final int MSG_CLIENT_SECONDARY_PAUSE = 2004;
    private static final int MSG_CLIENT_SECONDARY_RESUME = 2005;
    private static final int MSG_CLIENT_SECONDARY_CHANGEATTR = 2006;

    /**
     * Used only to bind and unbind the cast service.
     */
    public Context context;
    /**
     * Created and started in the constructor; quit and set to null in unInit.
     */
    public HandlerThread handlerThread;
    /**
     * Every callback posts through this field, so setting it to null in unInit makes them drop new
     * events.
     */
    public ClientHandler handler;
    public MiplayCastClientNativeProxy nativeProxy;
    /**
     * Set on each onServiceConnected, either to the in-process object or to a binder proxy, and
     * passed on to the native proxy.
     */
    public IMiPlayCastClient remoteClient;
    public MiPlayCastMediaPlugin secondaryPlugin;
    public MiPlayCastMediaPlugin primaryPlugin;
    /**
     * Receives client events, all but onReceiveData on the handler thread.
     */
    public MiplayCastClientListener listener;
    /**
     * init passes uri, mode and clientName unchanged to initNative.
     */
    public URI uri;
    public int mode;
    public String clientName;
    public static final String TAG = "Miplay_CastSDK " + CastClient.class.getSimpleName();
    /**
     * Runs on handlerThread's looper, so every listener and plugin call made here is serialized on
     * that thread.
     */
    public final class ClientHandler extends Handler {
        public ClientHandler(Looper looper) {
            super(looper);
        }
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                // Codes 0 and 1 are accepted and ignored; any other code not listed falls to the
                // default case and is only logged.
                case 0:
                case 1: {
                    // no-op
                    break;
                }
                case MSG_CLIENT_STARTED: {
                    // Reads listener into a local once, so the null check and the call use the
                    // same reference even if unInit clears the field in between.
                    MiplayCastClientListener currentListener = listener;
                    if (currentListener != null) {
                        // obj is the Integer boxed by clientListener.onStarted; the cast unboxes
                        // it.
                        int error = (int) message.obj;
                        currentListener.onStarted(error);
                    }
                    break;
                }
                case MSG_CLIENT_CONNECT: {
                    MiplayCastClientListener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onConnected();
                    }
                    break;
                }
                case MSG_CLIENT_DISCONNECT: {
                    MiplayCastClientListener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onDisconnected();
                    }
                    break;
                }
                case MSG_CLIENT_ERROR: {
                    MiplayCastClientListener currentListener = listener;
                    if (currentListener != null) {
                        // Packed as Object[]{what, extra} by clientListener.onError, or as the
                        // fixed pair {1001, -101} by onBindingDied; both entries are boxed
                        // Integers.
                        Object[] param = (Object[]) message.obj;
                        int what = (int) param[0];
                        int extra = (int) param[1];
                        currentListener.onError(what, extra);
                    }
                    break;
                }
                case MSG_CLIENT_INFO: {
                    MiplayCastClientListener currentListener = listener;
                    if (currentListener != null) {
                        Object[] param = (Object[]) message.obj;
                        // Both strings come straight from onInfo and may be null.
                        String what = (String) param[0];
                        String extra = (String) param[1];
                        currentListener.onInfo(what, extra);
                    }
                    break;
                }
                case MSG_CLIENT_RECEIVEDATA: {
                    MiplayCastClientListener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onReceiveData((MediaData) message.obj);
                    }
                    break;
                }
                case MSG_CLIENT_PRIMARY_INIT: {
                    MiPlayCastMediaPlugin plugin = primaryPlugin;
                    if (plugin != null) {
                        // Passed on exactly as posted by primaryCallback.onInit, including null.
                        MiPlayCastMediaInfo mediaInfo = (MiPlayCastMediaInfo) message.obj;
                        plugin.onInit(mediaInfo);
                    }
                    break;
                }
                case MSG_CLIENT_PRIMARY_START: {
                    MiPlayCastMediaPlugin plugin = primaryPlugin;
                    if (plugin != null) {
                        plugin.onStart();
                    }
                    break;
                }
                case MSG_CLIENT_PRIMARY_STOP: {
                    MiPlayCastMediaPlugin plugin = primaryPlugin;
                    if (plugin != null) {
                        plugin.onStop();
                    }
                    break;
                }
                case MSG_CLIENT_PRIMARY_PAUSE: {
                    MiPlayCastMediaPlugin plugin = primaryPlugin;
                    if (plugin != null) {
                        plugin.onPause();
                    }
                    break;
                }
                case MSG_CLIENT_PRIMARY_RESUME: {
                    MiPlayCastMediaPlugin plugin = primaryPlugin;
                    if (plugin != null) {
                        plugin.onResume();
                    }
                    break;
                }
                case MSG_CLIENT_PRIMARY_REQUEST_IDR: {
                    MiPlayCastMediaPlugin plugin = primaryPlugin;
                    if (plugin != null) {
                        plugin.onRequestIDR();
                    }
                    break;
                }
                case MSG_CLIENT_PRIMARY_CHANGEATTR: {
                    if (primaryPlugin != null) {
                        // param[0] is the boxed attribute code and param[1] the media info, in the
                        // order primaryCallback.onChangeMediaAttribute packs them.
                        Object[] param = (Object[]) message.obj;
                        int what = (int) param[0];
                        MiPlayCastMediaInfo mediaInfo = (MiPlayCastMediaInfo) param[1];
                        primaryPlugin.onChangeMediaAttribute(what, mediaInfo);
                    }
                    break;
                }
                case MSG_CLIENT_SECONDARY_INIT: {
                    MiPlayCastMediaPlugin plugin = secondaryPlugin;
                    if (plugin != null) {
                        MiPlayCastMediaInfo mediaInfo = (MiPlayCastMediaInfo) message.obj;
                        plugin.onInit(mediaInfo);
                    }
                    break;
                }
                case MSG_CLIENT_SECONDARY_START: {
                    MiPlayCastMediaPlugin plugin = secondaryPlugin;
                    if (plugin != null) {
                        plugin.onStart();
                    }
                    break;
                }
                case MSG_CLIENT_SECONDARY_STOP: {
                    MiPlayCastMediaPlugin plugin = secondaryPlugin;
                    if (plugin != null) {
                        plugin.onStop();
                    }
                    break;
                }
                case MSG_CLIENT_SECONDARY_PAUSE: {
                    MiPlayCastMediaPlugin plugin = secondaryPlugin;
                    if (plugin != null) {
                        plugin.onPause();
                    }
                    break;
                }
                case MSG_CLIENT_SECONDARY_RESUME: {
                    MiPlayCastMediaPlugin plugin = secondaryPlugin;
                    if (plugin != null) {
                        plugin.onResume();
                    }
                    break;
                }
                case MSG_CLIENT_SECONDARY_CHANGEATTR: {
                    if (secondaryPlugin != null) {
                        // Same layout as the primary case, packed by
                        // secondaryCallback.onChangeMediaAttribute.
                        Object[] param = (Object[]) message.obj;
                        int what = (int) param[0];
                        MiPlayCastMediaInfo mediaInfo = (MiPlayCastMediaInfo) param[1];
                        secondaryPlugin.onChangeMediaAttribute(what, mediaInfo);
                    }
                    break;
                }
                default: {
                    // Reached for any code not listed above; the message is dropped after logging.
                    Log.i(TAG, "unknown msg!");
                    break;
                }
            }
        }
    };
    /**
     * Every method only posts a message and returns 0 at once. The real plugin's result is not
     * passed back. Once handler is null after unInit, events are dropped.
     */
    public MiPlayCastMediaPlugin primaryCallback = new MiPlayCastMediaPlugin() {
        @Override
        public int onInit(MiPlayCastMediaInfo mediaInfo) {
            // Copying handler into a local keeps a concurrent unInit from turning the checked
            // field into null before obtainMessage.
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_PRIMARY_INIT, mediaInfo).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onStart() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_PRIMARY_START).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onStop() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_PRIMARY_STOP).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onPause() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_PRIMARY_PAUSE).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onResume() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_PRIMARY_RESUME).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onRequestIDR() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_PRIMARY_REQUEST_IDR).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onChangeMediaAttribute(int what, MiPlayCastMediaInfo info) {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                // what is autoboxed into the array; the handler casts it back to int.
                currentHandler.obtainMessage(MSG_CLIENT_PRIMARY_CHANGEATTR, new Object[]{what, info}).sendToTarget();
            }
            return 0;
        }
    };
    /**
     * Mirrors primaryCallback, posting 2001 to 2006 so secondaryPlugin is called on the handler
     * thread.
     */
    public MiPlayCastMediaPlugin secondaryCallback = new MiPlayCastMediaPlugin() {
        @Override
        public int onInit(MiPlayCastMediaInfo mediaInfo) {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_SECONDARY_INIT, mediaInfo).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onStart() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_SECONDARY_START).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onStop() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_SECONDARY_STOP).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onPause() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_SECONDARY_PAUSE).sendToTarget();
            }
            return 0;
        }
        @Override
        public int onResume() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_SECONDARY_RESUME).sendToTarget();
            }
            return 0;
        }
        // Nothing is posted, so secondaryPlugin never gets onRequestIDR through this object; it
        // still returns 0 like every other method here.
        @Override
        public int onRequestIDR() {
            // unsupport
            return 0;
        }
        @Override
        public int onChangeMediaAttribute(int what, MiPlayCastMediaInfo info) {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_SECONDARY_CHANGEATTR, new Object[]{what, info}).sendToTarget();
            }
            return 0;
        }
    };
    /**
     * Carries client events toward listener; every method but onReceiveData goes through handler,
     * and all silently drop the event once handler is null.
     */
    public MiplayCastClientListener clientListener = new MiplayCastClientListener() {
        @Override
        public void onConnected() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_CONNECT).sendToTarget();
            }
        }

        @Override
        public void onDisconnected() {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_DISCONNECT).sendToTarget();
            }
        }

        @Override
        public void onStarted(int i) {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_STARTED, i).sendToTarget();
            }
        }

        @Override
        public void onError(int what, int extra) {
            // Trigger error callback only for the first error
            boolean first = errorReported.compareAndSet(false, true);
            Handler currentHandler = handler;
            if (currentHandler != null && first) {
                currentHandler.obtainMessage(MSG_CLIENT_ERROR, new Object[]{what, extra}).sendToTarget();
            }
        }

        @Override
        public void onInfo(String what, String extra) {
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.obtainMessage(MSG_CLIENT_INFO, new Object[]{what, extra}).sendToTarget();
            }
        }

        @Override
        public void onReceiveData(MediaData data) {
            // Called directly on the caller's thread, not posted, so listener.onReceiveData can
            // run while the handler thread delivers other events and must handle that.
            MiplayCastClientListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onReceiveData(data);
            }
        }
    };

    /**
     * Unlike initDone, init does not reset this flag.
     */
    public AtomicBoolean errorReported = new AtomicBoolean(false);
    /**
     * True from a successful bindService until unInit, so unbindService runs only once and only
     * for a real binding.
     */
    public boolean bound = false;
    /**
     * init waits on this monitor for at most 1000 ms after the native side starts.
     */
    public final Object lock = new Object();
    /**
     * Cleared by init before binding; init skips its wait only when this is already true.
     */
    public boolean initDone = false;
    /**
     * Its methods run on the application's main thread as the platform delivers binding events.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service == null) {
                remoteClient = null;
            } else {
                // queryLocalInterface returns the service object itself when it runs in this
                // process; otherwise the binder is wrapped in Stub.Proxy so calls go over IPC.
                IInterface localInterface = service.queryLocalInterface("com.xiaomi.miplay.mediacastio.client.IMiPlayCastClient");
                remoteClient = localInterface instanceof IMiPlayCastClient
                        ? (IMiPlayCastClient) localInterface
                        : new IMiPlayCastClient.Stub.Proxy(service);
            }
            // The native proxy is updated on every connection, and gets null when the service
            // binder is null.
            MiplayCastClientNativeProxy currentProxy = nativeProxy;
            if (currentProxy != null) {
                currentProxy.setIpcHandle(remoteClient);
            }
            Log.i(TAG, "onServiceConnected: ");
            // Registration uses the same remoteClient just given to the native proxy, so both talk
            // to one service instance.
            IMiPlayCastClient currentClient = remoteClient;
            if (currentClient != null) {
                try {
                    // Registers fileListener under clientName. A RemoteException is only printed,
                    // and the connection is kept.
                    currentClient.register(clientName, fileListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the native proxy is told; remoteClient and bound keep their values, so unInit
            // still unbinds.
            Log.i(TAG, "onServiceDisconnected: ");
            MiplayCastClientNativeProxy currentProxy = nativeProxy;
            if (currentProxy != null) {
                currentProxy.onServiceDisconnected();
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.i(TAG, "onBindingDied: ");
            // Shares errorReported with clientListener.onError, so a dead binding is reported only
            // if no error was posted before, and vice versa.
            boolean first = errorReported.compareAndSet(false, true);
            Handler currentHandler = handler;
            if (currentHandler != null && first) {
                // Goes through the same MSG_CLIENT_ERROR case as onError, so listener.onError
                // receives what 1001 and extra -101.
                currentHandler.obtainMessage(MSG_CLIENT_ERROR,
                        new Object[]{1001, -101})
                        .sendToTarget();
            }
        }
    };
    /**
     * Registered with the service under clientName in onServiceConnected; hands each received
     * descriptor and its key to the native proxy.
     */
    public CastClientCallback fileListener =
            new CastClientCallback(this) {
                @Override
                public void onDescriptor(ParcelFileDescriptor pfd, String key) {
                    MiplayCastClientNativeProxy currentProxy = nativeProxy;
                    if (currentProxy != null) {
                        // Only the raw int descriptor and the key reach the native side; the
                        // ParcelFileDescriptor object is not stored by this class.
                        currentProxy.setFileDescribe(pfd.getFd(), key);
                    }
                    Log.d(TAG, "client onFiledReady: key " + key);
                }
            };
    /**
     * Starts a HandlerThread right away. Only unInit quits it, so each instance keeps one
     * thread until then.
     */
    public CastClient(Context context){
        this.context = context;
        context.getPackageName();
        // The thread is named after this class, so several instances run threads with the same
        // name.
        handlerThread = new HandlerThread(CastClient.class.getName());
        handlerThread.start();
        // getLooper waits until the started thread has prepared its looper, which is why start
        // must come first.
        handler = new ClientHandler(handlerThread.getLooper());
        // The native proxy gets this instance at construction, before any binding exists.
        nativeProxy = new MiplayCastClientNativeProxy(this);
        remoteClient = null;
        secondaryPlugin = null;
        primaryPlugin = null;
        listener = null;
    }
    /**
     * Returns true only when bindService succeeds and initNative returns 0. In that case it blocks
     * the caller for up to 1000 ms on lock unless initDone is already true; an interrupt ends the
     * wait early, is only logged, and the result stays true.
     */
    public final boolean init() {
        boolean ret = false;
        Intent serviceIntent = new Intent();
        serviceIntent.setPackage(MiPlayCastOption.getCastServicePackageName());
        serviceIntent.setAction("com.xiaomi.miplay.cast.action.CLIENT");
        // Reset before binding so a value left by an earlier call cannot skip the wait below.
        initDone = false;
        // BIND_AUTO_CREATE creates the service if it is not running. If bindService returns false,
        // initNative is skipped, bound stays false and init returns false.
        ret = context.bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_INCLUDE_CAPABILITIES);
        Log.i(TAG, "initServer ret:" + ret);
        if (ret) {
            // Set as soon as the bind succeeds, even if initNative then fails, so that unInit
            // still unbinds.
            bound = true;
            Log.i(TAG, "initNative start");
            // uri, mode and clientName must be assigned before this call. The constructor leaves
            // them at null, 0 and null.
            ret = (nativeProxy != null && nativeProxy.initNative(uri, mode, clientName) == 0);
            Log.i(TAG, "initNative end " + ret);
        }
        if (ret) {
            // A single check rather than a loop: a notify, a spurious wakeup or the timeout ends
            // the wait, and init returns ret whether or not initDone became true.
            synchronized (lock) {
                if (!initDone) {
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
     * Returns the result of unInitNative, or -1 when nativeProxy is already null, as on a second
     * call. When init failed to bind, bound is false and unbinding is skipped.
     */
    public final int unInit() {
        if (bound) {
            Log.i(TAG, "unbindService");
            // Cleared before unbindService, so a repeated unInit never unbinds twice.
            bound = false;
            context.unbindService(serviceConnection);
        }
        if (handlerThread != null) {
            // quitSafely lets messages already due run and then stops the looper; events that run
            // after listener is cleared below are skipped by the null checks in ClientHandler.
            handlerThread.quitSafely();
        }
        handlerThread = null;
        // From here every callback method sees a null handler and drops its event without posting.
        handler = null;
        remoteClient = null;
        listener = null;
        if (nativeProxy == null) {
            Log.i(TAG, "unInit mClientProxy is null");
            return -1;
        }
        // nativeProxy stays set until unInitNative returns, then is cleared so a second unInit
        // takes the -1 path.
        int ret = nativeProxy.unInitNative();
        nativeProxy = null;
        // After this the instance cannot be bound again, because a later init would pass a
        // null serviceConnection to bindService.
        primaryCallback = null;
        secondaryCallback = null;
        clientListener = null;
        fileListener = null;
        serviceConnection = null;
        return ret;
    }
}
