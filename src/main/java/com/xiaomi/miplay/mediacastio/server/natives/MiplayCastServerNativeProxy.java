/*
 * Bridges a native cast server to Java. Public methods read the native handle from the
 * synchronized handler field and pass it to native calls. Event methods such as onStarted, onInfo
 * and videoOnInit forward what they receive: server events go to the serverListener of the CastSdk
 * held in mCallback, and media events go to plugins stored by registerPlugin. Order matters.
 * initNative must succeed first so the handle is non-zero. registerPlugin and setIpcHandle come
 * before startNative and the descriptor and port calls. unInitNative resets the handle to 0 and
 * detaches the callback and IPC handle.
 */
package com.xiaomi.miplay.mediacastio.server.natives;

import static com.xiaomi.miplay.mediacastio.server.MiPlayCastServerStateDescription.*;

import android.annotation.SuppressLint;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastOption;
import com.xiaomi.miplay.mediacastio.common.URI;
import com.xiaomi.miplay.mediacastio.plugin.MiPlayCastMediaPlugin;
import com.xiaomi.miplay.mediacastio.plugin.MiPlayCastMediaPlugin.PlguinType;

import java.io.IOException;

import com.xiaomi.miplay.mediacastio.CastSdkLoader;

import com.xiaomi.miplay.mediacastio.server.CastSdk;
import com.xiaomi.miplay.mediacastio.server.CastServer;

@SuppressLint("LongLogTag")
public class MiplayCastServerNativeProxy {
    private static final String TAG = "Miplay_CastSDK " + "MiplayCastServerNativeProxy";
    private MiPlayCastServerCallback mCallback;
    /**
     * Native server handle; 0 means no server, both before initNative succeeds and after
     * unInitNative. It is read and written only through the synchronized getter and setter, or
     * inside synchronized methods, so each thread sees the latest value.
     */
    private long handler = 0L;
    /**
     * Plugins set by registerPlugin; each stays null until its type is registered, and in
     * startNative the video and audio ones decide whether the native register call is made.
     */
    private MiPlayCastMediaPlugin mAudioCallback;
    private MiPlayCastMediaPlugin mVideoCallback;
    private MiPlayCastMediaPlugin mImageCallback;
    /**
     * Binder-side server used for descriptor passing and port queries; null until setIpcHandle and
     * again after unInitNative, and both methods that use it skip the call when it is null.
     */
    private CastServer mIpcHandle = null;

    static {
        // shared instance, created on first use
        CastSdkLoader instance;
        // The class-level lock makes sure only one shared CastSdkLoader is ever created, even if
        // several classes initialise at once.
        synchronized (CastSdkLoader.class) {
            if (CastSdkLoader.instance == null) {
                CastSdkLoader.instance = new CastSdkLoader();
            }
            instance = CastSdkLoader.instance;
        }
        // loadLibrary runs outside the lock, during this class's static initialisation, which
        // finishes before any native method of the class can be called.
        instance.loadLibrary();
    }

    /**
     * One shape carries both video and audio fields; videoOnInit copies only format, width,
     * height, fps, profile, level and bitrate, and audioOnInit only format, bitrate, channels,
     * sampleBits and sampleRate. Being a non-static inner class, each instance needs an enclosing
     * proxy.
     */
    public class MiPlayCastMediaAttribute {
        public String format;
        public int    width;
        public int    height;
        public int    fps;
        public int    profile;
        public int    level;
        public int    bitrate;
        public int    channels;
        public int    sampleBits;
        public int    sampleRate;
    }

    /**
     * Holds the output surface as a plain Object; the onInfo overload that takes this type casts
     * it to Surface, so any other stored type fails there with ClassCastException.
     */
    public class MiPlayCastStateInfo {
        public Object surface;
        public Object getSurface()
        {
            return surface;
        }
        public void setSurface(Object surface)
        {
            this.surface = surface;
        }
    }

    /**
     * Returns the native handle, or 0 on failure, which initNative turns into -1. The URI goes in
     * as string then type here, but as type then string in CastServerStart.
     */
    public native long CastInitServer(String username, int usernameLen, int platform, String libPath);
    /**
     * Takes no handle, so initNative can call it before the server exists.
     */
    public native int  CastServerSetPackageName(String packageName);
    /**
     * Every native call from here on takes the handle from CastInitServer first; the wrappers
     * return these int results unchanged, except the two plugin register calls and
     * CastServerOnServiceDisconnected, whose results are ignored.
     */
    public native int  CastUnInitServer(long handler);
    public native int  CastServerStart(long handler, int i, String s);
    public native int  CastServerSetFileDescribe(long handler, int fd, String s);
    public native int  CastServerStop(long handler);
    public native int  CastServerSetAttribute(long handler, int key, int value);
    public native int  CastServerSetAttributeString(long handler, int key, String value);
    public native int  CastServerSetAttributeByteArray(long handler, int key, byte[] value);
    public native int  CastServerWriteData(long handler, int mediaType, byte[] data, int size, long timestamp);
    public native int  CastServerOnServiceDisconnected(long handler);
    public native int  CastServerPause(long handler, int type);
    public native int  CastServerResume(long handler, int type);
    public native int  CastServerRegisterVideoPlugin(long handler);
    public native int  CastServerRegisterAudioPlugin(long handler);
    /**
     * Native events are forwarded only if mCallback and its serverListener are both non-null.
     * Otherwise the event is dropped silently, which is what happens after unInitNative. The same
     * pattern holds for every event method below. mCallback is read once per event, since
     * unInitNative may null it meanwhile.
     */
    public void onStarted(int status) {
        Log.d(TAG, "onStarted: " + status);
        CastSdk  direct_mhandle =  (CastSdk)mCallback;
        if (direct_mhandle != null){
            if(direct_mhandle.serverListener != null) {
                direct_mhandle.serverListener.onStarted(status);
            }
        }
    }

    /**
     * Both codes come from MiPlayCastServerStateDescription and pass through untranslated, unlike
     * onInfo, which maps the code to text.
     */
    public void onError(int error,int errorExtra) {
        Log.d(TAG, "onError what " + error + " extra " + errorExtra);
        CastSdk  direct_mhandle =  (CastSdk)mCallback;
        if (direct_mhandle != null){
            if(direct_mhandle.serverListener != null) {
                direct_mhandle.serverListener.onError(error, errorExtra);
            }
        }
    }

    public void  onConnected() {
        Log.d(TAG, "onConnected: ");
        CastSdk  direct_mhandle =  (CastSdk)mCallback;
        if (direct_mhandle != null){
            if(direct_mhandle.serverListener != null) {
                direct_mhandle.serverListener.onConnected();
            }
        }
    }
    public void  onDisconnected() {
        Log.d(TAG, "onDisconnected: ");
        CastSdk  direct_mhandle =  (CastSdk)mCallback;
        if (direct_mhandle != null){
            if(direct_mhandle.serverListener != null) {
                direct_mhandle.serverListener.onDisconnected();
            }
        }
    }

    public void  onInfo(int infoWhat,long infoExtra) {
        Log.d(TAG, "onInfo what " + infoWhat + " extra " + infoExtra);
        CastSdk  direct_mhandle =  (CastSdk)mCallback;
        if (direct_mhandle != null){
            if(direct_mhandle.serverListener != null) {
                // Each line below overwrites whatKey only on an exact match, and since the codes
                // are distinct at most one line fires. For example, infoWhat 100002 with extra
                // 8000 reaches the listener as onInfo("Bitrate", "8000"), while an unlisted code
                // such as 100018 keeps "Unknow". The long extra is sent as decimal text, so -1
                // becomes "-1".
                String whatKey = "Unknow";
                whatKey = (infoWhat == MiPlayCastServerInfoIsUdp) ? MiPlayCastServerInfoIsUdpDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoBitrate) ? MiPlayCastServerInfoBitrateDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoVideoLatency) ? MiPlayCastServerInfoVideoLatencyDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoVideoWidth) ? MiPlayCastServerInfoVideoWidthDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoVideoHeight) ? MiPlayCastServerInfoVideoHeightDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoVideoFps) ? MiPlayCastServerInfoVideoFpsDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoMultiMirrorNum) ? MiPlayCastServerInfoMultiMirrorNumDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoMatchVideoWidth) ? MiPlayCastServerInfoMatchVideoWidthDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoMatchVideoHeight) ? MiPlayCastServerInfoMatchVideoHeightDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoMatchVideoFps) ? MiPlayCastServerInfoMatchVideoFpsDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoMatchBitrate) ? MiPlayCastServerInfoMatchBitrateDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoAdptiveBitrate) ? MiPlayCastServerInfoAdptiveBitrateDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoAdptiveFps) ? MiPlayCastServerInfoAdptiveFpsDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoAdptiveBitrateFps) ? MiPlayCastServerInfoAdptiveBitrateFpsDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoIsMpt) ? MiPlayCastServerInfoIsMptDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoDelayMode) ? MiPlayCastServerInfoDelayModeDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoMatchVideoGamut) ? MiPlayCastServerInfoMatchVideoGamutDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoStarted) ? MiPlayCastServerInfoStartedDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoConnected) ? MiPlayCastServerInfoConnectedDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoDisconnected) ? MiPlayCastServerInfoDisconnectedDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoPause) ? MiPlayCastServerInfoPauseDes : whatKey;
                whatKey = (infoWhat == MiPlayCastServerInfoResume) ? MiPlayCastServerInfoResumeDes : whatKey;
                direct_mhandle.serverListener.onInfo(whatKey, "" + infoExtra);
            }
        }
    }

    /**
     * callback should be a CastSdk; the plugins and IPC handle start null and the handle stays 0
     * until initNative.
     */
    public MiplayCastServerNativeProxy(MiPlayCastServerCallback callback) {
        mCallback = callback;
        mVideoCallback = null;
        mAudioCallback = null;
        mImageCallback = null;
        mIpcHandle = null;
    }

    /**
     * Synchronized so a handle written by initNative or unInitNative on one thread is seen by
     * readers on others.
     */
    public synchronized long GetHandler() {
        return handler;
    }

    public synchronized void setHandler(long handler) {
        this.handler = handler;
    }

    /**
     * Sets the package name, creates the native server and stores the handle. It returns 0 on
     * success, or -1 when the native call gives 0. The handle is stored even when it is 0, so
     * calls made after a failure pass 0. uri must be non-null.
     */
    public int initNative(URI uri, int platformType, String deviceId) {
        CastServerSetPackageName(MiPlayCastOption.getCastServicePackageName());
        long ret = CastInitServer(uri.uri, uri.type, platformType, deviceId);
        setHandler(ret);
        if (handler == 0) {
            return -1;
        }
        return  0;
    }

    /**
     * Holds the object lock for the whole teardown, so a writeNative on another thread either
     * finishes first or runs afterwards with handle 0. Clearing mCallback makes later server
     * events drop, while registered plugins stay in place.
     */
    public synchronized int unInitNative() {
        long handler = GetHandler();
        int ret = CastUnInitServer(handler);
        setHandler(0);
        mCallback = null;
        mIpcHandle = null;
        return  ret;
    }

    /**
     * Registers the video and audio plugins natively before starting, so registerPlugin must be
     * called first to take effect; an image plugin gets no native registration here. Only
     * CastServerStart's result is returned.
     */
    public int startNative(URI uri) {
        long handler = GetHandler();
        if (mVideoCallback != null) {
            CastServerRegisterVideoPlugin(handler);
        }
        if (mAudioCallback != null) {
            CastServerRegisterAudioPlugin(handler);
        }
        return CastServerStart(handler, uri.type, uri.uri);
    }
    /**
     * Passes fd and its id straight to native code; unlike sendNativeFileDescriptor, this method
     * neither wraps nor closes fd.
     */
    public int setFileDescribe(int fd, String fdId){
        long handler = GetHandler();
        return CastServerSetFileDescribe(handler, fd, fdId);
    }
    public int stopNative() {
        long handler = GetHandler();
        return CastServerStop(handler);
    }

    /**
     * The three overloads differ only in value type, choosing the int, String or byte[] native
     * setter for the same attributeType key; only the String one logs.
     */
    public int setAttributeNative(int attributeType, int value) {
        long handler = GetHandler();
        return CastServerSetAttribute(handler, attributeType, value);
    }

    public int setAttributeNative(int attributeType, String value) {
        Log.d(TAG,"attributeType:" + attributeType + " value:" + value);
        long handler = GetHandler();
        return CastServerSetAttributeString(handler, attributeType, value);
    }

    public int setAttributeNative(int attributeType, byte[] value) {
        long handler = GetHandler();
        return CastServerSetAttributeByteArray(handler, attributeType, value);
    }

    public int resumeNative(int type) {
        long handler = GetHandler();
        return CastServerResume(handler, type);
    }

    public int pauseNative(int type) {
        long handler = GetHandler();
        return CastServerPause(handler, type);
    }

    /**
     * Leaves the handle and IPC handle untouched and ignores the native result; only unInitNative
     * resets them.
     */
    public void onServiceDisconnected() {
        long handler = GetHandler();
	    CastServerOnServiceDisconnected(handler);
    }

    /**
     * Shares the object lock with unInitNative and the handle accessors, so the handle cannot be
     * torn down mid-write. size is passed beside data and is not checked against data.length here.
     */
    public synchronized int writeNative(int mediaType, byte[] data, int size, long timestamp) {
        long handler = GetHandler();
        return CastServerWriteData(handler, mediaType, data, size, timestamp);
    }

    public void sendNativeFileDescriptor(int fd, String fdId) throws RemoteException {
        // adoptFd takes ownership of fd. The caller must not close it afterwards. The binder call
        // sends its own copy, so this one is closed once sent, or at once without an IPC handle.
        try (ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.adoptFd(fd)) {
            Log.d(TAG, "server sendNativeFileDescriptor: fd " + fd + " key " + fdId);


            if(mIpcHandle != null) {
                mIpcHandle.setDescriptor(parcelFileDescriptor, fdId);
            }
        } catch (IOException e) {
            Log.w(TAG, "close descriptor failed", e);
        }
    }

    /**
     * Returns -1 when no IPC handle is set, otherwise the port reported by the IPC server, so
     * setIpcHandle must come first.
     */
    public int getServicePort() throws RemoteException {
        Log.d(TAG, "server getNativeListenPort: port ");
        if(mIpcHandle == null) {
            return -1;
        }
        return mIpcHandle.getServicePort();
    }

    /**
     * Replaces any earlier handle; unInitNative later sets this field back to null.
     */
    public void setIpcHandle(CastServer ipcHandle) {
        this.mIpcHandle = ipcHandle;
    }


    /**
     * Overload for surface events: it forwards the Surface held in stateInfo to onOutSurface.
     * stateInfo must be non-null, and a null surface passes through as null.
     */
    public void  onInfo(int infoWhat, MiPlayCastStateInfo stateInfo) {
        Log.d(TAG, "onInfo: ");
        CastSdk  direct_mhandle =  (CastSdk)mCallback;
        if (direct_mhandle != null){
            if(direct_mhandle.serverListener != null) {
                direct_mhandle.serverListener.onOutSurface((Surface)stateInfo.getSurface());
            }
        }
    }

    public int onReceiveData(int mediaType, byte[] buf, int size, long timestamp) {
        Log.d(TAG, "onReceiveData: ");
        return 0;
    }

    /**
     * The video and audio event methods below call their plugin only if one is registered, and
     * return 0 either way, so the return value never shows whether a plugin handled the event.
     */
    public int videoOnResume() {
        Log.d(TAG, "videoOnResume: ");
        if(mVideoCallback != null) {
            mVideoCallback.onResume();
        }
        return 0;
    }

    public int videoOnRequestIDR() {
        Log.d(TAG, "videoOnRequestIDR: ");
        if(mVideoCallback != null) {
            mVideoCallback.onRequestIDR();
        }
        return 0;
    }

    public int videoOnPause() {
        Log.d(TAG, "videoOnPause: ");
        if(mVideoCallback != null) {
            mVideoCallback.onPause();
        }
        return 0;
    }

    public int videoOnStop() {
        Log.d(TAG, "videoOnStop: ");
        if(mVideoCallback != null) {
            mVideoCallback.onStop();
        }
        return 0;
    }

    public int videoOnStart() {
        Log.d(TAG, "videoOnStart: ");
        if(mVideoCallback != null) {
            mVideoCallback.onStart();
        }
        return 0;
    }

    /**
     * Builds a fresh MiPlayCastMediaInfo from the video fields only. For example, an attribute of
     * 1920 by 1080 at 60 fps reaches onInit with width 1920, height 1080 and fps 60, while
     * channels and sample fields are logged and dropped. mediaAttribute must be non-null because
     * the log reads it before the plugin check.
     */
    public int videoOnInit(MiPlayCastMediaAttribute mediaAttribute) {
        Log.d(TAG, "videoOnInit: " + "format:" + mediaAttribute.format + " width:" + mediaAttribute.width
                + " height:" + mediaAttribute.height + " fps:" + mediaAttribute.fps + " profile:" + mediaAttribute.profile
                + " level:" + mediaAttribute.level + " bitrate:" + mediaAttribute.bitrate + " channels:" + mediaAttribute.channels
                + " sampleBits:" + mediaAttribute.sampleBits + " sampleRate：" + mediaAttribute.sampleRate);
        if(mVideoCallback != null) {
            MiPlayCastMediaInfo info = new MiPlayCastMediaInfo();
            info.setVideoWidth(mediaAttribute.width);
            info.setVideoHeight(mediaAttribute.height);
            info.setVideoBitrate(mediaAttribute.bitrate);
            info.setVideoFps( mediaAttribute.fps);
            info.setVideoFormat(mediaAttribute.format);
            info.setVideoLevel(mediaAttribute.level);
            info.setVideoProfile(mediaAttribute.profile);
            mVideoCallback.onInit(info);
        }
        return 0;
    }

    /**
     * Same copy as videoOnInit, with a new info object per change and type forwarded unchanged to
     * the plugin.
     */
    public int videoOnChangeMediaAttribute(int type, MiPlayCastMediaAttribute mediaAttribute) {
        Log.d(TAG, "videoOnChangeMediaAttribute type :" + type);
        Log.d(TAG, "videoOnChangeMediaAttribute: " + "format:" + mediaAttribute.format + " width:" + mediaAttribute.width
                + " height:" + mediaAttribute.height + " fps:" + mediaAttribute.fps + " profile:" + mediaAttribute.profile
                + " level:" + mediaAttribute.level + " bitrate:" + mediaAttribute.bitrate + " channels:" + mediaAttribute.channels
                + " sampleBits:" + mediaAttribute.sampleBits + " sampleRate：" + mediaAttribute.sampleRate);
        if(mVideoCallback != null) {
            MiPlayCastMediaInfo info = new MiPlayCastMediaInfo();
            info.setVideoWidth(mediaAttribute.width);
            info.setVideoHeight(mediaAttribute.height);
            info.setVideoBitrate(mediaAttribute.bitrate);
            info.setVideoFps(mediaAttribute.fps);
            info.setVideoFormat(mediaAttribute.format);
            info.setVideoLevel(mediaAttribute.level);
            info.setVideoProfile(mediaAttribute.profile);
            mVideoCallback.onChangeMediaAttribute(type, info);
        }
        return 0;
    }

    public int audioOnResume() {
        Log.d(TAG, "audioOnResume: ");
        if(mAudioCallback != null) {
            mAudioCallback.onResume();
        }
        return 0;
    }

    public int audioOnPause() {
        Log.d(TAG, "audioOnPause: ");
        if(mAudioCallback != null) {
            mAudioCallback.onPause();
        }

        return 0;
    }

    public int audioOnStop() {
        Log.d(TAG, "audioOnStop: ");
        if(mAudioCallback != null) {
            mAudioCallback.onStop();
        }
        return 0;
    }

    public int audioOnStart() {
        Log.d(TAG, "audioOnStart: ");
        if(mAudioCallback != null) {
            mAudioCallback.onStart();
        }
        return 0;
    }

    /**
     * Audio counterpart that copies format, bitrate, channels, sampleBits and sampleRate. For
     * example, 2 channels of 16 bits at 48000 Hz reach onInit as those three values, while width,
     * height and fps are only logged.
     */
    public int audioOnInit(MiPlayCastMediaAttribute mediaAttribute) {
        Log.d(TAG, "audioOnInit: ");
        Log.d(TAG, "audioOnInit: " + "format:" + mediaAttribute.format + " width:" + mediaAttribute.width
                + " height:" + mediaAttribute.height + " fps:" + mediaAttribute.fps + " profile:" + mediaAttribute.profile
                + " level:" + mediaAttribute.level + " bitrate:" + mediaAttribute.bitrate + " channels:" + mediaAttribute.channels
                + " sampleBits:" + mediaAttribute.sampleBits + " sampleRate:" + mediaAttribute.sampleRate);
        if(mAudioCallback != null) {
            MiPlayCastMediaInfo info = new MiPlayCastMediaInfo();
            info.setAudioFormat(mediaAttribute.format);
            info.setAudioBitrate(mediaAttribute.bitrate);
            info.setAudioChannels(mediaAttribute.channels);
            info.setAudioSamplebits(mediaAttribute.sampleBits);
            info.setAudioSamplerate(mediaAttribute.sampleRate);
            mAudioCallback.onInit(info);
        }
        return 0;
    }

    /**
     * Same field copy as audioOnInit, with type forwarded unchanged.
     */
    public int audioOnChangeMediaAttribute(int type, MiPlayCastMediaAttribute mediaAttribute) {
        Log.d(TAG, "audioOnChangeMediaAttribute: " + "type: " +type);
        Log.d(TAG, "audioOnChangeMediaAttribute: " + "format:" + mediaAttribute.format + " width:" + mediaAttribute.width
                + " height:" + mediaAttribute.height + " fps:" + mediaAttribute.fps + " profile:" + mediaAttribute.profile
                + " level:" + mediaAttribute.level + " bitrate:" + mediaAttribute.bitrate + " channels:" + mediaAttribute.channels
                + " sampleBits:" + mediaAttribute.sampleBits + " sampleRate：" + mediaAttribute.sampleRate);
        if(mAudioCallback != null) {
            MiPlayCastMediaInfo info = new MiPlayCastMediaInfo();
            info.setAudioFormat(mediaAttribute.format);
            info.setAudioBitrate(mediaAttribute.bitrate);
            info.setAudioChannels(mediaAttribute.channels);
            info.setAudioSamplebits(mediaAttribute.sampleBits);
            info.setAudioSamplerate(mediaAttribute.sampleRate);
            mAudioCallback.onChangeMediaAttribute(type, info);
        }
        return 0;
    }

    /**
     * The VIDEO, AUDIO and IMAGE types are stored. Registering the same type again replaces the
     * previous plugin. Call this before startNative so the native side gets the matching register
     * call.
     */
    public void registerPlugin(int mediaType, MiPlayCastMediaPlugin miPlayCastMediaPlugin) {
        Log.d(TAG, "registerPlugin: mediaType " + mediaType);
        // Each branch compares against one enum's getValue; a mediaType matching none of them is
        // logged and otherwise ignored.
        if(mediaType == PlguinType.VIDEO.getValue()) {
            this.mVideoCallback = miPlayCastMediaPlugin;
        } else if(mediaType == PlguinType.AUDIO.getValue()) {
            this.mAudioCallback = miPlayCastMediaPlugin;
        } else if(mediaType == PlguinType.IMAGE.getValue()) {
            this.mImageCallback = miPlayCastMediaPlugin;
        }
    }
}
