/*
 * Drives one cast session through a state machine kept in serverState. init validates the peer URI
 * and name, reserves the name in CastKeyRegistry and builds a CastSdk. While the state is Inited,
 * setMediaInfo and registerPlugin configure that CastSdk, and start then moves the state to
 * Started. write, pause and resume forward to the native proxy only while Started, and stop and
 * unInit tear the session down. Every public method is synchronized on the instance, so each state
 * check and the native call it guards run one at a time per server. The CastSdk holds the native
 * proxy, the plugins, their callbacks and the service binding; methods read the proxy from it and
 * log and return -1 instead of throwing.
 */
package com.xiaomi.miplay.mediacastio.server;

import android.content.Context;
import android.util.Log;

import com.xiaomi.miplay.mediacastio.common.MediaData;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastOption;
import com.xiaomi.miplay.mediacastio.common.URI;
import com.xiaomi.miplay.mediacastio.plugin.MiPlayCastMediaPlugin;
import com.xiaomi.miplay.mediacastio.server.natives.MiplayCastServerNativeProxy;

import com.xiaomi.miplay.mediacastio.CastKeyRegistry;
import com.xiaomi.miplay.mediacastio.SdkInfo;
import com.xiaomi.miplay.mediacastio.StringBuilderUtil;

/**
 * MiPlay cast server that sends audio, video, and image data to the peer device.
 */
public class MiPlayCastServer {
    private static final String TAG = "Miplay_CastSDK " + MiPlayCastServer.class.getSimpleName();

    /**
     * The numeric order matters: unInit accepts states from InitFail (2) up to but not including
     * Uniniting (10), so renumbering these constants changes which states may be torn down.
     */
    private static final int MiplayCastServerStateIniting = 1;
    private static final int MiplayCastServerStateInitFail = 2;
    private static final int MiplayCastServerStateInited = 3;
    private static final int MiplayCastServerStateStarting = 4;
    private static final int MiplayCastServerStateStartFail = 5;
    private static final int MiplayCastServerStateStarted = 6;
    private static final int MiplayCastServerStateStoping = 7;
    private static final int MiplayCastServerStateStopFail = 8;
    private static final int MiplayCastServerStateStoped = 9;
    private static final int MiplayCastServerStateUniniting = 10;
    private static final int MiplayCastServerStateUninitFail = 11;
    private static final int MiplayCastServerStateUninited = 12;

    /**
     * Kept from the constructor and handed to each CastSdk that init creates.
     */
    private Context mContext;
    /**
     * Created in init and set to null at the end of unInit whatever that returns, so each
     * successful init works on a fresh CastSdk.
     */
    private CastSdk mServerService;
    /**
     * Starts as Uninited so the first init passes its state check; init refuses any other state,
     * including InitFail, which has to go through unInit first.
     */
    private int serverState = MiplayCastServerStateUninited;
    /**
     * Set only after the name was reserved in CastKeyRegistry; unInit uses it to release that
     * reservation.
     */
    private String mServerName;

    /**
     * @param appContext Android context
     */
    public MiPlayCastServer(Context appContext) {
        Log.d(TAG, "sdk version:3.1.5120912-30b7731");
        // Only the context is stored here; no CastSdk or native proxy exists until init runs.
        mContext = appContext;
    }

    @Deprecated
    public synchronized int init(String serverIp, String serverName,
        MiplayCastServerListener listener) {
        // Builds a URI of a type other than 2, so the peer is treated as an address, with port 0,
        // and passes mode 0 to the URI-based init, which then returns the same result codes.
        URI uri = new URI(1, serverIp + ":" + 0);
        return init(uri, 0, serverName, listener);
    }

    /**
     * init CastServer.
     *
     * @param peerUri uri of the peer, either a device id or an ip address
     * @param peerName server name, must be unique
     * @param listener callback to receive cmd by peer
     */
    public synchronized int init(URI peerUri, int argvInt, String peerName, MiplayCastServerListener listener) {
        Log.d(TAG, "init name:" + peerName);
        if (serverState != MiplayCastServerStateUninited) {
            Log.e(TAG, StringBuilderUtil.newBuilder("server action init don't operate, state:")
                    .append(serverState).toString());
            return -1;
        }

        // type 2 identifies the peer by device id, otherwise by ip address
        if (peerUri.type == 2) {
            if (peerUri.getDeviceId().isEmpty()) {
                Log.e(TAG, "device id is invalid.");
                return -1;
            }
        } else {
            if (!MiPlayCastOption.isValidIpAddress(peerUri.getIp())) {
                Log.e(TAG, "localIp is invalid.");
                return -1;
            }
        }

        if (peerName == null || peerName.isEmpty()) {
            Log.e(TAG, "serverName is empty.");
            return -1;
        }

        if (listener == null) {
            Log.e(TAG, "listener is null.");
            // This is the only check that returns -10 instead of -1, so a caller can tell a
            // missing listener apart from the other rejections.
            return -10;
        }

        // addKey returns false when the name is already reserved, for example when a second server
        // is initialised with the same name before the first calls unInit; then nothing is created
        // and -1 is returned.
        if (CastKeyRegistry.addKey(peerName, true)) {
            mServerName = peerName;
            mServerService = new CastSdk(mContext);
            mServerService.listener = listener;
            // Initing marks the init in progress; it becomes Inited or InitFail below from the
            // result of mServerService.init().
            serverState = MiplayCastServerStateIniting;

            // The service fields are filled before its init call. If that call fails, the name
            // stays reserved until unInit, which accepts InitFail.
            mServerService.uri = peerUri;
            mServerService.mode = argvInt;
            mServerService.name = peerName;
            boolean initOk = mServerService.init();

            int initRet = initOk ? 0 : -1;
            if (initRet == 0) {
                serverState = MiplayCastServerStateInited;
            } else {
                serverState = MiplayCastServerStateInitFail;
            }
            return initRet;
        } else {
            Log.e(TAG, "serverName is repeat.");
            return -1;
        }
    }

    /**
     * start cast server, only valid after a successful init.
     *
     * @param localUri local ip + port
     */
    public synchronized int start(URI localUri) {
        Log.d(TAG, "start name:" + mServerName);
        // Only Inited is accepted, so a server that was stopped or failed to start cannot be
        // started again without going through unInit and init.
        if (this.serverState != MiplayCastServerStateInited) {
            Log.e(TAG, StringBuilderUtil.newBuilder("server action start don't operate, state:")
                    .append(serverState).toString());
            return -1;
        }

        if (mServerService == null) {
            Log.e(TAG, "start mServerService is null.");
            return -1;
        }

        // Starting is set before the native call. A missing proxy counts as a failure and leaves
        // StartFail, which unInit accepts.
        this.serverState = MiplayCastServerStateStarting;
        MiplayCastServerNativeProxy mServerProxy = mServerService.nativeProxy;
        int startRet;
        if (mServerProxy != null) {
            startRet = mServerProxy.startNative(localUri);
        } else {
            Log.e(CastSdk.TAG, "start mServerProxy is null");
            startRet = -1;
        }

        if (startRet == 0) {
            this.serverState = MiplayCastServerStateStarted;
        } else {
            this.serverState = MiplayCastServerStateStartFail;
        }

        return startRet;
    }

    @Deprecated
    public synchronized int start() {
        URI uri = new URI(1, "0.0.0.0:0");
        return start(uri);
    }

    /**
     * setMediaInfo after init and before start.
     *
     * @param mediaInfo media attributes passed to native.
     */
    public synchronized int setMediaInfo(MiPlayCastMediaInfo mediaInfo) {
        Log.d(TAG, "setMediaInfo name:" + mServerName);
        // Accepted only in Inited, that is after init and before start, the same window as
        // registerPlugin.
        if (this.serverState != MiplayCastServerStateInited) {
            Log.e(TAG,
                    StringBuilderUtil.newBuilder("action setMediaInfo don't operate, state:")
                    .append(serverState).toString());
            return -1;
        }

        if (mediaInfo == null) {
            Log.e(TAG, "setMediaInfo info is null.");
            return -1;
        }

        if (mServerService == null) {
            Log.e(TAG, "setMediaInfo mServerService is null.");
            return -1;
        }

        MiplayCastServerNativeProxy mServerProxy = mServerService.nativeProxy;
        int ret = -1;
        if (mServerProxy == null) {
            Log.e(CastSdk.TAG, "setMediaInfo mServerProxy is null");
            return ret;
        }

        String LOG_TAG = SdkInfo.NAME;
        // Attributes are sent one at a time in a fixed order, each id paired with the getter
        // beside it. The first call returning non-zero is logged with its id, ends the chain and
        // leaves ret at -1. For example, if the video height is rejected, fps, format and every
        // audio and encryption value are not sent.
        if (mServerProxy.setAttributeNative(2097152,
                        mediaInfo.getSceneType()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:2097152");
        } else if (mServerProxy.setAttributeNative(1048577,
                        mediaInfo.getVideoWidth()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048577");
        } else if (mServerProxy.setAttributeNative(1048578,
                        mediaInfo.getVideoHeight()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048578");
        } else if (mServerProxy.setAttributeNative(1048579,
                        mediaInfo.getVideoFps()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048579");
        } else if (mServerProxy.setAttributeNative(1048585,
                        mediaInfo.getCurVideoWidth()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048585");
        } else if (mServerProxy.setAttributeNative(1048584,
                        mediaInfo.getCurVideoHeight()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048584");
        } else if (mServerProxy.setAttributeNative(1048586,
                        mediaInfo.getCurVideoFps()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048586");
        } else if (mServerProxy.setAttributeNative(1048580,
                        mediaInfo.getVideoFormat()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048580");
        } else if (mServerProxy.setAttributeNative(1048582,
                        mediaInfo.getVideoProfile()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048582");
        } else if (mServerProxy.setAttributeNative(1048583,
                        mediaInfo.getVideoLevel()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048583");
        } else if (mServerProxy.setAttributeNative(1048581,
                        mediaInfo.getVideoBitrate()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048581");
        } else if (mServerProxy.setAttributeNative(1048834,
                        mediaInfo.getAudioChannels()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048834");
        } else if (mServerProxy.setAttributeNative(1048835,
                        mediaInfo.getAudioSamplebits()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048835");
        } else if (mServerProxy.setAttributeNative(1048833,
                        mediaInfo.getAudioSamplerate()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048833");
        } else if (mServerProxy.setAttributeNative(1048836,
                        mediaInfo.getAudioFormat()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048836");
        } else if (mServerProxy.setAttributeNative(1048837,
                        mediaInfo.getAudioBitrate()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048837");
        } else if (mServerProxy.setAttributeNative(1048838,
                        mediaInfo.getAudioBytesPerFrame()) != 0) {
            Log.e(LOG_TAG, "setAttribute fail:1048838");
        } else {
            Log.d(LOG_TAG, StringBuilderUtil.newBuilder("Encryptkey len ").append(mediaInfo.getEncryptkey() == null ? "null" : mediaInfo.getEncryptkey().length).toString());
            // The key is sent only when it is exactly 16 bytes. A null key or a key of any other
            // length, say 32 bytes, skips the call and the chain continues as if it had succeeded.
            if ((mediaInfo.getEncryptkey() != null)
                    && (mediaInfo.getEncryptkey().length == 16 && mServerProxy.setAttributeNative(3145728, mediaInfo.getEncryptkey()) != 0)) {
                Log.e(LOG_TAG, "setAttribute fail:3145728");
            } else {
                Log.d(LOG_TAG, StringBuilderUtil.newBuilder("EncryptIv len ").append(mediaInfo.getEncryptIv() == null ? "null" : mediaInfo.getEncryptIv().length).toString());
                // The IV follows the same rule: only a 16-byte IV is sent, and any other IV is
                // skipped without an error.
                if (mediaInfo.getEncryptIv() != null
                        && mediaInfo.getEncryptIv().length == 16
                        && mServerProxy.setAttributeNative(3145729, mediaInfo.getEncryptIv()) != 0) {
                    Log.e(LOG_TAG, "setAttribute fail:3145729");
                } else {
                    // The use-encrypt flag comes first. The auth key follows the same 16-byte rule
                    // as key and IV. The four flags below are then sent in order, stopping at the
                    // first failure.
                    if (mServerProxy.setAttributeNative(3145730,
                            mediaInfo.getUseEncrypt()) != 0) {
                        Log.e(LOG_TAG, "setAttribute fail:3145730");
                    } else if (mediaInfo.getAuthkey() != null
                            && mediaInfo.getAuthkey().length == 16
                            && mServerProxy.setAttributeNative(3145731, mediaInfo.getAuthkey()) != 0) {
                        Log.e(LOG_TAG, "setAttribute fail:3145731");
                    } else if (mServerProxy.setAttributeNative(4194304,
                            mediaInfo.getUseLyraChannel()) != 0) {
                        Log.e(LOG_TAG, "setAttribute fail:4194304");
                    } else if (mServerProxy.setAttributeNative(4194305,
                                    mediaInfo.getEnableRtsp()) != 0) {
                        Log.e(LOG_TAG, "setAttribute fail:4194305");
                    } else if (mServerProxy.setAttributeNative(4194306,
                                    mediaInfo.getEnableMpt()) != 0) {
                        Log.e(LOG_TAG, "setAttribute fail:4194306");
                    } else if (mServerProxy.setAttributeNative(5242881,
                                    mediaInfo.getEnableRtspFastOpen()) != 0) {
                        Log.e(LOG_TAG, "setAttribute fail:5242881");
                    } else {
                        // Reached only when use-encrypt, the auth key step and all four flags
                        // were accepted.
                        ret = 0;
                    }
                }
            }
        }

        // ret is 0 only when the whole chain succeeded; attributes that native accepted before a
        // failure are left as they were set.
        return ret;
    }

    /**
     * write mediaData send to peer device after the cast server is started
     *
     * @param data include data type、data、dataLength、pts; data type must be 0, 1 or 2.
     */
    public synchronized int write(MediaData data) {
        // Only Started is accepted; before start or after stop every write returns -1 without
        // reaching native.
        if (this.serverState != MiplayCastServerStateStarted) {
            Log.e(TAG, StringBuilderUtil.newBuilder("action write don't operate, state:").append(serverState).toString());
            return -1;
        }

        if (data == null) {
            Log.e(TAG, "write mediaData is null.");
            return -1;
        }

        if (mServerService == null) {
            Log.e(TAG, "write mServerService is null.");
            return -1;
        }

        MiplayCastServerNativeProxy mServerProxy = mServerService.nativeProxy;
        int ret = -1;
        if (mServerProxy == null) {
            Log.e(CastSdk.TAG, "write mServerProxy is null");
            return ret;
        }

        // Only media types 0, 1 and 2 reach native. This is a separate numbering from PlguinType's
        // 1 to 3, so a value of 3 is rejected here.
        int dataType = data.getMediaType();
        if (dataType != 0 && dataType != 1 && dataType != 2) {
            Log.e(CastSdk.TAG, "write data type:" + dataType + " is invalid");
            return ret;
        } else {
            // The writeNative result is returned as is, so native error codes reach the caller
            // unchanged.
            ret = mServerProxy.writeNative(dataType, data.getMediaData(), data.getMediaDataLen(), data.getMediaPts());
            return ret;
        }
    }

    /**
     * registerPlugin. must be called after init and before cast server start.
     *
     * @param type media type:audio、video、image.
     * @param plugin plugin implementation for the media type.
     */
    public synchronized int registerPlugin(int type, MiPlayCastMediaPlugin plugin) {
        Log.d(TAG, "registerPlugin name:" + mServerName + " type:" + type);
        // Only Inited is accepted, so plugins must be registered between init and start.
        if (serverState != MiplayCastServerStateInited) {
            Log.e(TAG,
                    StringBuilderUtil.newBuilder("action registerPlugin don't operate, state:")
                    .append(serverState).toString());
            return -1;
        }

        if (plugin == null) {
            Log.e(TAG, "registerPlugin plugin is null.");
            return -1;
        }

        if (mServerService == null) {
            Log.e(TAG, "registerPlugin mServerService is null.");
            return -1;
        }
        Log.d(CastSdk.TAG, "registerPlugin mediaType" + type);
        // The plugin is stored on the service before the proxy check. If the proxy does not exist
        // yet, the method returns 0 and the plugin is only kept in that field. The proxy receives
        // a per-type callback object (primaryCallback for video, secondaryCallback for audio), not the
        // plugin. Registering the same type again overwrites the stored plugin.
        if (type == MiPlayCastMediaPlugin.PlguinType.VIDEO.getValue()) {
            mServerService.primaryPlugin = plugin;
            if (mServerService.nativeProxy == null) {
                return 0;
            }
            mServerService.nativeProxy.registerPlugin(type, mServerService.primaryCallback);
        } else if (type == MiPlayCastMediaPlugin.PlguinType.AUDIO.getValue()) {
            mServerService.secondaryPlugin = plugin;
            if (mServerService.nativeProxy == null) {
                return 0;
            }
            mServerService.nativeProxy.registerPlugin(type, mServerService.secondaryCallback);
        } else if (type == MiPlayCastMediaPlugin.PlguinType.IMAGE.getValue()) {
            // image plugins are not passed to the native proxy
        }

        // Types other than 1, 2 and 3 also reach this line and return 0 without storing anything.
        return 0;
    }

    /**
     * pause by type, can used for pause mediaSession.
     *
     * @param type audio、video、image.
     */
    public synchronized int pause(int type) {
        Log.d(TAG, "pause name:" + mServerName + " type:" + type);
        // Refused unless Started; the type is passed to native without any range check, unlike
        // write.
        if (serverState != MiplayCastServerStateStarted) {
            Log.e(TAG,
                    StringBuilderUtil.newBuilder("action pause don't operate, state:")
                    .append(serverState).toString());
            return -1;
        }

        if (mServerService == null) {
            Log.e(TAG, "pause mServerService is null.");
            return -1;
        }

        MiplayCastServerNativeProxy mServerProxy = mServerService.nativeProxy;
        int ret = -1;
        if (mServerProxy == null) {
            Log.e(CastSdk.TAG, "pause mServerProxy is null");
            return ret;
        }

        ret = mServerProxy.pauseNative(type);
        return ret;
    }

    /**
     * resume, same as Pause.
     *
     * @param type audio、video、image.
     */
    public synchronized int resume(int type) {
        Log.d(TAG, "resume name:" + mServerName + " type:" + type);
        // Same state rule as pause; the type likewise goes to native unchecked and the native
        // result is returned.
        if (serverState != MiplayCastServerStateStarted) {
            Log.e(TAG,
                    StringBuilderUtil.newBuilder("action resume don't operate, state:")
                    .append(serverState).toString());
            return -1;
        }

        if (mServerService == null) {
            Log.e(TAG, "resume mServerService is null.");
            return -1;
        }

        MiplayCastServerNativeProxy mServerProxy = mServerService.nativeProxy;
        int ret = -1;
        if (mServerProxy == null) {
            Log.e(CastSdk.TAG, "resume mServerProxy is null");
            return ret;
        }

        ret = mServerProxy.resumeNative(type);
        return ret;
    }

    /**
     * registerCallback. {@link MiplayCastServerListener}, currently only logs; the callback is not stored.
     *
     * @param callback The callback listener to receive cmd by peer.
     */
    public synchronized int registerCallback(MiplayCastServerListener callback) {
        // Returns 0 for any argument, null included; peer commands go to the listener given to
        // init.
        Log.d(TAG, "registerCallback name:" + mServerName);
        return 0;
    }

    /**
     * stop Cast Server. only valid after a successful start.
     */
    public synchronized int stop() {
        Log.d(TAG, "stop name:" + mServerName);
        // Only Started is accepted, so a second stop, or a stop after StopFail, returns -1.
        if (this.serverState != MiplayCastServerStateStarted) {
            Log.e(TAG, StringBuilderUtil.newBuilder("action stop don't operate, state:").append(serverState).toString());
            return -1;
        }

        if (mServerService == null) {
            Log.e(TAG, "stop mServerService is null.");
            return -1;
        }

        // Stoping marks the stop in progress; the native result then picks Stoped or StopFail.
        this.serverState = MiplayCastServerStateStoping;
        MiplayCastServerNativeProxy mServerProxy = mServerService.nativeProxy;
        int stopRet;
        if (mServerProxy != null) {
            stopRet = mServerProxy.stopNative();
            // The service is unbound only when a proxy exists and the bound flag is set. The flag
            // is cleared before unbindService, so any later check of bound sees the connection as
            // released.
            if (mServerService.bound) {
                Log.i(CastSdk.TAG, "unbindService");
                mServerService.bound = false;
                mServerService.context.unbindService(mServerService.serviceConnection);
            }
        } else {
            stopRet = -1;
            Log.e(CastSdk.TAG, "stop mServerProxy is null");
        }

        // Either Stoped or StopFail can then be passed to unInit, but neither is accepted by
        // start.
        if (stopRet == 0) {
            this.serverState = MiplayCastServerStateStoped;
        } else {
            this.serverState = MiplayCastServerStateStopFail;
        }

        return stopRet;
    }

    public synchronized int unInit() {
        Log.d(TAG, "unInit name:" + mServerName + " state:" + serverState);

        // Accepted states run from InitFail (2) to Stoped (9). For example Stoped (9) and
        // StartFail (5) pass, while Initing (1) and Uninited (12) are refused, as is a repeated
        // unInit.
        if (serverState < MiplayCastServerStateInitFail || serverState >= MiplayCastServerStateUniniting) {
            Log.e(TAG, "error sdkState");
            return -1;
        }

        // Started lies inside the accepted range, so it is rejected here, and stop must come
        // before teardown.
        if (serverState == MiplayCastServerStateStarted) {
            Log.e(TAG, "please call stop interface");
            return -1;
        }

        // release the server name so it can be used again
        if (mServerName != null && !mServerName.isEmpty()) {
            synchronized (CastKeyRegistry.class) {
                CastKeyRegistry.keys.remove(mServerName + true);
            }
        }

        if (mServerService == null) {
            Log.e(TAG, "unInit mServerService is null.");
            return -1;
        }

        int initRet;
        // Uniniting marks teardown in progress; the service result then picks Uninited or
        // UninitFail.
        serverState = MiplayCastServerStateUniniting;
        initRet = mServerService.unInit();
        if (initRet == 0) {
            serverState = MiplayCastServerStateUninited;
        } else {
            serverState = MiplayCastServerStateUninitFail;
        }

        // The service is dropped whatever the result. After UninitFail neither init, which needs
        // Uninited, nor unInit, which refuses states from 10 up, accepts the state.
        mServerService = null;
        return initRet;
    }
}
