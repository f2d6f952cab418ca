/*
 * Wraps one cast client session behind a synchronized state machine kept in clientState. init
 * validates the address, name and listener, reserves the name in CastKeyRegistry and builds a
 * CastClient holding the native proxy and the remote binder client; the later methods check
 * clientState, then reach through that CastClient to the proxy or remote client. The expected
 * order is init, then registerPlugin and setMediaInfo while inited, start, pause and resume while
 * started, stop, and finally unInit. init, start, stop and unInit each set an in-progress state
 * before their call and a done or fail state after it.
 */
package com.xiaomi.miplay.mediacastio.client;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.xiaomi.miplay.mediacastio.client.natives.MiplayCastClientNativeProxy;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastOption;
import com.xiaomi.miplay.mediacastio.common.URI;
import com.xiaomi.miplay.mediacastio.plugin.MiPlayCastMediaPlugin;

import com.xiaomi.miplay.mediacastio.CastKeyRegistry;
import com.xiaomi.miplay.mediacastio.SdkInfo;
import com.xiaomi.miplay.mediacastio.StringBuilderUtil;

public class MiPlayCastClient {
    private static final String TAG = StringBuilderUtil.newBuilder("Miplay_CastSDK ") + MiPlayCastClient.class.getSimpleName();

    // uninit
    private static final int MiplayCastClientStateUninited = 12;

    // init
    private static final int MiplayCastClientStateIniting = 1;
    /**
     * Each fail state sits one above its in-progress state; unInit accepts the range from InitFail
     * (2) up to but not including Uniniting (10), which leaves Uninited (12) and UninitFail (11)
     * outside it.
     */
    private static final int MiplayCastClientStateInitFail = 2;
    private static final int MiplayCastClientStateInited = 3;

    // start
    private static final int MiplayCastClientStateStarting = 4;
    private static final int MiplayCastClientStateStartFail = 5;
    private static final int MiplayCastClientStateStarted = 6;

    // stop
    private static final int MiplayCastClientStateStoping = 7;
    private static final int MiplayCastClientStateStopFail = 8;
    private static final int MiplayCastClientStateStoped = 9;

    // uninit
    private static final int MiplayCastClientStateUniniting = 10;
    private static final int MiplayCastClientStateUninitFail = 11;

    /**
     * internal state
     */
    private int clientState = MiplayCastClientStateUninited;
    /**
     * Created by init and set to null by unInit whatever that call returns.
     */
    private CastClient mClientService;
    private Context mContext;
    /**
     * Fixed at init; start validates its target URI by this type rather than by the target's own
     * type.
     */
    private int mAddrType;
    private String mClientName;

    public MiPlayCastClient(Context context) {
        Log.d(TAG, "sdk version:3.1.5120912-30b7731");
        mContext = context;
    }

    /**
     * The client is initialized. The action may succeed or fail
     * <p>关联设备初始化，执行操作可以成功或者失败. </p>
     *
     * @param localIp       Client address
     *                      <p>本机地址. </p>
     * @param clientName    Client name, must not be empty
     * @param clientlistener must not be null
     */
    @Deprecated
    public synchronized int init(String localIp, String clientName, MiplayCastClientListener clientlistener) {
        // Appends ":0" as the port to build a type-1 URI and passes mode 0.
        return init(new URI(1, localIp + ":0"), 0, clientName, clientlistener);
    }
    /**
     * The client is initialized. The action may succeed or fail
     * <p>关联设备初始化，执行操作可以成功或者失败. </p>
     *
     * @param uri           local address, or device id for type 2
     * @param mode          handed to the cast service
     * @param clientName    Client name, must not be empty
     * @param clientlistener must not be null
     * @return 0 on success, -10 if the listener is null, -1 otherwise
     */
    public synchronized int init(URI uri, int mode,
                                 String clientName, MiplayCastClientListener clientlistener) {
        Log.d(TAG, "init name:" + clientName + ", type:" + uri.type);
        int ret = -1;

        do {
            // Only Uninited (12) may init, so a second init, or one after a failed init (2) or
            // failed uninit (11), is refused.
            if (clientState != MiplayCastClientStateUninited) {
                ret = -1;
                Log.e(TAG, StringBuilderUtil.newBuilder("client action init don't operate, state:").append(clientState).toString());
                break;
            }

            // Type 2 addresses carry a device id instead of an IP, so only emptiness is checked.
            if (uri.type == 2) {
                if (uri.getDeviceId().isEmpty()) {
                    ret = -1;
                    Log.e(TAG, "device id is invalid.");
                    break;
                }
            } else {
                if (!MiPlayCastOption.isValidIpAddress(uri.getIp())) {
                    ret = -1;
                    Log.e(TAG, "localIp is invalid.");
                    break;
                }
            }

            if (clientName == null || clientName.isEmpty()) {
                ret = -1;
                Log.e(TAG, "clientName is empty.");
                break;
            }

            // A missing listener has its own code, -10, unlike the other failures, which return
            // -1.
            if (clientlistener == null) {
                ret = -10;
                Log.e(TAG, "listener is null.");
                break;
            }

            // Refuses the name when addKey reports it taken; the reservation is made before
            // CastClient.init and stays in place if that init fails, until unInit releases it.
            if (!CastKeyRegistry.addKey(clientName, false)) {
                ret = -1;
                Log.e(TAG, "clientName is repeat.");
                break;
            }

            // Recorded only after every check has passed, so a refused init leaves these fields as
            // they were.
            mAddrType = uri.type;
            mClientName = clientName;

            mClientService = new CastClient(mContext);
            mClientService.listener = clientlistener;

            // Initing is set before CastClient.init runs, and the uri, name and mode are set on
            // the CastClient before that call.
            clientState = MiplayCastClientStateIniting;
            mClientService.uri = uri;
            mClientService.clientName = mClientName;
            mClientService.mode = mode;
            boolean initok = mClientService.init();
            ret = initok ? 0 : -1;
            if (ret == 0) {
                clientState = MiplayCastClientStateInited;
            } else {
                clientState = MiplayCastClientStateInitFail;
            }
        } while (false);

        return ret;
    }

    public synchronized int registerCallback(MiplayCastClientListener clientListener) {
        return 0;
    }

    /**
     * The client is unInitialized.
     * <p>关联设备反初始化. </p>
     */
    public synchronized int unInit() {
        int ret = -1;
        Log.i(TAG, StringBuilderUtil.newBuilder("unInit name:") + mClientName + " state:" + clientState);

        do {

            // Accepts states 2 through 9: InitFail (2), Inited (3), StartFail (5) and Stoped (9)
            // pass, while Initing (1), Uniniting (10), UninitFail (11) and Uninited (12) are
            // rejected.
            if (clientState < MiplayCastClientStateInitFail || clientState >= MiplayCastClientStateUniniting) {
                ret = -1;
                Log.e(TAG, "error sdkState");
                break;
            }

            // A running cast has to be stopped before it can be uninitialized.
            if (clientState == MiplayCastClientStateStarted) {
                ret = -1;
                Log.e(TAG, "please call stop interface");
                break;
            }

            // The name is released before the service null check below, so it is freed even when
            // unInit then fails for a missing service; removal happens under the registry class
            // lock.
            if (mClientName != null && !mClientName.isEmpty()) {
                // release the name reserved in init
                synchronized (CastKeyRegistry.class) {
                    CastKeyRegistry.keys.remove(mClientName + "false");
                }
            }

            if (mClientService == null) {
                ret = -1;
                Log.e(TAG, "unInit mClientService is null.");
                break;
            }

            clientState = MiplayCastClientStateUniniting;
            ret = mClientService.unInit();
            if (ret == 0) {
                clientState = MiplayCastClientStateUninited;
            } else {
                clientState = MiplayCastClientStateUninitFail;
            }
            // On failure the state is left at UninitFail (11), which neither init nor unInit
            // accepts.
            mClientService = null;

        } while (false);

        return ret;
    }

    /**
     * start casting
     * <p>开始投屏. </p>
     */
    @Deprecated
    public synchronized int start(String remoteIp, int remotePort) {
        // Builds a type-1 URI of the form "ip:port" from the two arguments.
        return start(new URI(1, remoteIp + ":" + remotePort));
    }

    public synchronized int start(URI uri) {
        int ret = -1;
        Log.d(TAG, StringBuilderUtil.newBuilder("start name:") + mClientName);

        do {

            // Only Inited may start; Stoped (9) and StartFail (5) are refused, so a new cast after
            // stop or after a failed start needs unInit and init first.
            if (clientState != MiplayCastClientStateInited) {
                ret = -1;
                Log.e(TAG, StringBuilderUtil.newBuilder("client action start don't operate, state:").append(clientState).toString());
                break;
            }

            if (mAddrType == 2) {
                if (uri.getDeviceId().isEmpty()) {
                    ret = -1;
                    Log.e(TAG, "device id is invalid.");
                    break;
                }
            } else {
                if (!MiPlayCastOption.isValidIpAddress(uri.getIp())) {
                    ret = -1;
                    Log.e(TAG, "localIp is invalid.");
                    break;
                }

                // The port must lie in 1..65535; for example 0 or 70000 fails here.
                if (uri.getPort() <= 0 || uri.getPort() > 65535) {
                    ret = -1;
                    Log.e(TAG, "remotePort is invalid.");
                    break;
                }
            }

            if (mClientService == null) {
                ret = -1;
                Log.e(TAG, "start mClientService is null.");
                break;
            }

            // Starting is set before the proxy check, so a missing proxy ends in StartFail rather
            // than leaving the state unchanged.
            clientState = MiplayCastClientStateStarting;
            MiplayCastClientNativeProxy clientProxy = mClientService.nativeProxy;
            if (clientProxy == null) {
                ret = -1;
                Log.e(CastClient.TAG, "start mClientProxy is null");
            } else {
                ret = clientProxy.startNative(uri);
            }
            if (ret == 0) {
                clientState = MiplayCastClientStateStarted;
            } else {
                clientState = MiplayCastClientStateStartFail;
            }
        } while (false);

        return ret;
    }

    /**
     * stop casting
     */
    public synchronized int stop() {
        int ret = -1;
        Log.d(TAG, StringBuilderUtil.newBuilder("stop name:") + mClientName);

        do {

            if (clientState != MiplayCastClientStateStarted) {
                ret = -1;
                Log.e(TAG, StringBuilderUtil.newBuilder("client action stop don't operate, state:").append(clientState).toString());
                break;
            }

            if (mClientService == null) {
                ret = -1;
                Log.e(TAG, "stop mClientService is null.");
                break;
            }

            clientState = MiplayCastClientStateStoping;
            MiplayCastClientNativeProxy clientProxy = mClientService.nativeProxy;
            if (clientProxy == null) {
                ret = -1;
                Log.e(CastClient.TAG, "stop mClientProxy is null");
            } else {
                // The binding is released after stopNative whatever it returned, but only on the
                // path where a proxy exists.
                ret = clientProxy.stopNative();
                // drop the service binding if one is held
                if (mClientService.bound) {
                    Log.i(CastClient.TAG, "unbindService");
                    // The flag is cleared before unbindService so this path will not unbind the
                    // same connection again.
                    mClientService.bound = false;
                    mClientService.context.unbindService(mClientService.serviceConnection);
                }
            }
            if (ret == 0) {
                clientState = MiplayCastClientStateStoped;
            } else {
                clientState = MiplayCastClientStateStopFail;
            }
        } while (false);

        return ret;
    }

    public synchronized int pause(int type) {
        int ret = -1;

        Log.d(TAG, StringBuilderUtil.newBuilder("pause name:") + mClientName + " type:" + type);

        do {
            // Pause leaves clientState unchanged and returns the native result as it is.
            if (clientState != MiplayCastClientStateStarted) {
                ret = -1;
                Log.e(TAG, StringBuilderUtil.newBuilder("client action pause don't operate, state:").append(clientState).toString());
                break;
            }

            if (mClientService == null) {
                ret = -1;
                Log.e(TAG, "pause mClientService is null.");
                break;
            }

            MiplayCastClientNativeProxy clientProxy = mClientService.nativeProxy;
            if (clientProxy == null) {
                ret = -1;
                Log.e(CastClient.TAG, "pause mClientProxy is null");
                break;
            }

            ret = clientProxy.pauseNative(type);

        } while (false);

        return ret;
    }

    public synchronized int resume(int type) {
        int ret = -1;

        Log.d(TAG, StringBuilderUtil.newBuilder("resume name:") + mClientName + " type:" + type);

        do {

            // Like pause, resume never changes clientState and passes the native result straight
            // through.
            if (clientState != MiplayCastClientStateStarted) {
                ret = -1;
                Log.e(TAG, StringBuilderUtil.newBuilder("client action resume don't operate, state:").append(clientState).toString());
                break;
            }

            if (mClientService == null) {
                ret = -1;
                Log.e(TAG, "resume mClientService is null.");
                break;
            }

            MiplayCastClientNativeProxy clientProxy = mClientService.nativeProxy;
            if (clientProxy == null) {
                ret = -1;
                Log.e(CastClient.TAG, "resume mClientProxy is null");
                break;
            }

            ret = clientProxy.resumeNative(type);

        } while (false);

        return ret;
    }

    /**
     * register plugin
     * type:	PlguinType AUDIO VIDEO IMAGE
     */
    public synchronized int registerPlugin(int type, MiPlayCastMediaPlugin plugin) {
        int ret = -1;

        Log.d(TAG, StringBuilderUtil.newBuilder("registerPlugin name:") + mClientName + " type:" + type);

        do {

            // Plugins can be registered only while Inited, that is before start.
            if (clientState != MiplayCastClientStateInited) {
                ret = -1;
                Log.e(TAG, StringBuilderUtil.newBuilder("client action registerPlugin don't operate, state:").append(clientState).toString());
                break;
            }

            if (plugin == null) {
                ret = -1;
                Log.e(TAG, "registerPlugin plugin is null.");
                break;
            }

            if (mClientService == null) {
                ret = -1;
                Log.e(TAG, "registerPlugin mClientService is null.");
                break;
            }
            ret = 0;
            Log.d(CastClient.TAG, "registerPlugin mediaType" + type);
            MiplayCastClientNativeProxy clientProxy;
            MiPlayCastMediaPlugin proxyPlugin;
            // The caller's plugin is stored on the CastClient, but the native proxy receives the
            // CastClient's own callback object (primaryCallback for VIDEO, secondaryCallback for
            // AUDIO) rather than the plugin itself.
            if (type == MiPlayCastMediaPlugin.PlguinType.VIDEO.getValue()) {
                mClientService.primaryPlugin = plugin;
                clientProxy = mClientService.nativeProxy;
                // Without a proxy the plugin is still stored and the call reports success.
                if (clientProxy == null) {
                    ret = 0;
                    break;
                }
                proxyPlugin = mClientService.primaryCallback;
                // The result of the proxy's registerPlugin is not checked, so ret stays 0.
                clientProxy.registerPlugin(type, proxyPlugin);
            } else if (type == MiPlayCastMediaPlugin.PlguinType.AUDIO.getValue()) {
                mClientService.secondaryPlugin = plugin;
                clientProxy = mClientService.nativeProxy;
                if (clientProxy == null) {
                    ret = 0;
                    break;
                }
                proxyPlugin = mClientService.secondaryCallback;
                clientProxy.registerPlugin(type, proxyPlugin);
            } else if (type == MiPlayCastMediaPlugin.PlguinType.IMAGE.getValue()) {
                // image plugins are accepted but not registered
            }

        } while (false);

        // A type matching none of the three constants also ends here with ret 0 and nothing
        // registered.
        return (ret == 0 ? ret : -1);
    }

    public synchronized int setMediaInfo(MiPlayCastMediaInfo setinfo) {
        int ret = -1;

        Log.d(TAG, StringBuilderUtil.newBuilder("setMediaInfo name:") + mClientName);

        do {

            // Media info is accepted only while Inited, so it cannot be changed once casting has
            // started.
            if (clientState != MiplayCastClientStateInited) {
                ret = -1;
                Log.e(TAG, StringBuilderUtil.newBuilder("client action setMediaInfo don't operate, state:").append(clientState).toString());
                break;
            }

            if (setinfo == null) {
                ret = -1;
                Log.e(TAG, "setMediaInfo info is null.");
                break;
            }

            if (mClientService == null) {
                ret = -1;
                Log.e(TAG, "setMediaInfo mClientService is null.");
                break;
            }

            MiplayCastClientNativeProxy clientProxy = mClientService.nativeProxy;
            if (clientProxy == null) {
                ret = -1;
                Log.e(CastClient.TAG, "MiplayCastClientNativeProxy is null");
                break;
            }

            // Attributes are sent one at a time in a fixed order; the first non-zero result breaks
            // out with ret still -1, and attributes already sent stay applied.
            do {

                if (clientProxy.setAttributeNative(2097152, setinfo.getSceneType()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:2097152");
                    break;
                }

                if (clientProxy.setAttributeNative(1048577, setinfo.getVideoWidth()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048577");
                    break;
                }

                if (clientProxy.setAttributeNative(1048578, setinfo.getVideoHeight()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048578");
                    break;
                }

                if (clientProxy.setAttributeNative(1048579, setinfo.getVideoFps()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048579");
                    break;
                }

                if (clientProxy.setAttributeNative(1048580, setinfo.getVideoFormat()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048580");
                    break;
                }

                if (clientProxy.setAttributeNative(1048582, setinfo.getVideoProfile()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048582");
                    break;
                }

                if (clientProxy.setAttributeNative(1048583, setinfo.getVideoLevel()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048583");
                    break;
                }

                if (clientProxy.setAttributeNative(1048581, setinfo.getVideoBitrate()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048581");
                    break;
                }

                if (clientProxy.setAttributeNative(1048834, setinfo.getAudioChannels()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048834");
                    break;
                }

                if (clientProxy.setAttributeNative(1048835, setinfo.getAudioSamplebits()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048835");
                    break;
                }

                if (clientProxy.setAttributeNative(1048833, setinfo.getAudioSamplerate()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048833");
                    break;
                }

                if (clientProxy.setAttributeNative(1048836, setinfo.getAudioFormat()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048836");
                    break;
                }

                if (clientProxy.setAttributeNative(1048837, setinfo.getAudioBitrate()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048837");
                    break;
                }

                if (clientProxy.setAttributeNative(1048838, setinfo.getAudioBytesPerFrame()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048838");
                    break;
                }

                if (clientProxy.setAttributeNative(1048584, setinfo.getCurVideoHeight()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048584");
                    break;
                }

                if (clientProxy.setAttributeNative(1048585, setinfo.getCurVideoWidth()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048585");
                    break;
                }

                if (clientProxy.setAttributeNative(1048586, setinfo.getCurVideoFps()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:1048586");
                    break;
                }

                Log.d(SdkInfo.NAME, "EncryptKey len " + (setinfo.getEncryptkey() == null ? "null" : setinfo.getEncryptkey().length));
                // The key, IV and auth arrays are sent only when exactly 16 bytes long; null or
                // any other length is skipped without failing, so for example a 32-byte key is
                // simply not sent.
                if (setinfo.getEncryptkey() != null && setinfo.getEncryptkey().length == 16) {
                    if (clientProxy.setAttributeNative(3145728, setinfo.getEncryptkey()) != 0) {
                        Log.e(SdkInfo.NAME, "setAttribute fail:3145728");
                        break;
                    }
                }

                Log.d(SdkInfo.NAME, "EncryptIv len " + (setinfo.getEncryptIv() == null ? "null" : setinfo.getEncryptIv().length));
                if (setinfo.getEncryptIv() != null && setinfo.getEncryptIv().length == 16) {
                    if (clientProxy.setAttributeNative(3145729, setinfo.getEncryptIv()) != 0) {
                        Log.e(SdkInfo.NAME, "setAttribute fail:3145729");
                        break;
                    }
                }

                // The use-encryption flag is sent whether or not the key or IV above were.
                if (clientProxy.setAttributeNative(3145730, setinfo.getUseEncrypt()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:3145730");
                    break;
                }

                if (setinfo.getAuthkey() != null && setinfo.getAuthkey().length == 16) {
                    if (clientProxy.setAttributeNative(3145731, setinfo.getAuthkey()) != 0) {
                        Log.e(SdkInfo.NAME, "setAttribute fail:3145731");
                        break;
                    }
                }

                if (clientProxy.setAttributeNative(4194304, setinfo.getUseLyraChannel()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:4194304");
                    break;
                }

                if (clientProxy.setAttributeNative(4194305, setinfo.getEnableRtsp()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:4194305");
                    break;
                }

                if (clientProxy.setAttributeNative(4194306, setinfo.getEnableMpt()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:4194306");
                    break;
                }

                if (clientProxy.setAttributeNative(5242881, setinfo.getEnableRtspFastOpen()) != 0) {
                    Log.e(SdkInfo.NAME, "setAttribute fail:5242881");
                    break;
                }

                // Reached only when every attribute sent succeeded.
                ret = 0;

            } while (false);

        } while (false);
        // Collapses any failure to -1.
        return (ret == 0 ? ret : -1);
    }

    public synchronized int attachSurface(Surface surface) {
        int ret = -1;

        Log.w(TAG, StringBuilderUtil.newBuilder("attachSurface name:") + mClientName + ", current state:" + clientState);

        do {

            // A surface may be attached before start (Inited) or during a cast (Started).
            if (clientState != MiplayCastClientStateInited && clientState != MiplayCastClientStateStarted) {
                ret = -1;
                Log.e(TAG, StringBuilderUtil.newBuilder("client action attachSurface don't operate, state:").append(clientState).toString());
                break;
            }

            if (mClientService == null) {
                ret = -1;
                Log.e(TAG, "attachSurface mClientService is null.");
                break;
            }

            if (surface == null) {
                ret = -1;
                Log.e(TAG, "attachSurface surface is null.");
                break;
            }

            // Decides below whether the native decoder must also switch to the new surface.
            boolean started = clientState == MiplayCastClientStateStarted;
            IMiPlayCastClient surfaceClient = mClientService.remoteClient;
            if (surfaceClient == null) {
                ret = -1;
                Log.e(CastClient.TAG, "client or surface is null");
                break;
            }

            try {
                // The surface goes to the remote client over binder first; a RemoteException
                // leaves ret at -1, so the method stops at the check below.
                ret = surfaceClient.setSurface(surface);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (ret != 0) {
                Log.e(CastClient.TAG, "sendSurface: " + ret);
                break;
            }

            // while casting, the decoder also has to switch to the new surface
            if (started) {
                // The native result replaces ret, so a successful remote set can still end with
                // the decoder update's failure code.
                ret = mClientService.nativeProxy.attachSurfaceNative(surface);
                Log.w(CastClient.TAG, "update decoder surface: " + ret);
            }

        } while (false);

        return ret;
    }
}
