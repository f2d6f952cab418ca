/*
 * Connects Java to a native cast client: each outgoing call passes the native pointer held in
 * handler to one of the native methods, and the public methods marked as native callbacks pass
 * events back to Java listeners. initNative must run first to get that pointer, and unInitNative
 * releases it and drops the callback and IPC handle. Client events (connect, start, error, data,
 * info) go to the clientListener of the CastClient given to the constructor. Media lifecycle
 * events go to the plugins stored by registerPlugin, which must be in place before startNative
 * tells the native side to use them. Service port and descriptor requests go through the IPC
 * handle set by setIpcHandle.
 */
package com.xiaomi.miplay.mediacastio.client.natives;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.miplay.mediacastio.client.MiplayCastClientListener;
import com.xiaomi.miplay.mediacastio.common.MediaData;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastOption;
import com.xiaomi.miplay.mediacastio.common.URI;
import com.xiaomi.miplay.mediacastio.plugin.MiPlayCastMediaPlugin;

import java.io.IOException;

import com.xiaomi.miplay.mediacastio.CastSdkLoader;

import com.xiaomi.miplay.mediacastio.client.CastClient;
import com.xiaomi.miplay.mediacastio.client.IMiPlayCastClient;

import com.xiaomi.miplay.mediacastio.CastSdkApi;

public class MiplayCastClientNativeProxy {
  private static final String TAG = "Miplay_CastSDK " + "MiplayCastClientNativeProxy";
  private CastSdkApi mCallback;
  private IMiPlayCastClient mIpcHandle;
  /**
   * Pointer returned by CastInitClient and passed to every per-client native call; 0 means no
   * client exists, before initNative succeeds or after unInitNative.
   */
  private long handler = 0;
  /**
   * One plugin slot per media type, filled by registerPlugin; a null slot drops that type's
   * events, and for video and audio it also makes startNative skip the native registration.
   */
  private MiPlayCastMediaPlugin mVideoCallback;
  private MiPlayCastMediaPlugin mAudioCallback;
  private MiPlayCastMediaPlugin mImageCallback;

  // Lazily creates the shared native loader and lets it load the native library.
  static {
    CastSdkLoader loader;
    synchronized (CastSdkLoader.class) {
      if (CastSdkLoader.instance == null) {
        CastSdkLoader.instance = new CastSdkLoader();
      }
      loader = CastSdkLoader.instance;
    }
    loader.loadLibrary();
  }

  /**
   * The callback is cast to CastClient in every native event handler. A listener of any other
   * subtype would throw ClassCastException on the first event.
   */
  public MiplayCastClientNativeProxy(CastSdkApi callback) {
    mCallback = callback;
    mIpcHandle = null;
    mVideoCallback = null;
    mAudioCallback = null;
    mImageCallback = null;
  }

  /**
   * Must be set before getServicePort or sendNativeFileDescriptor, otherwise the first returns -1
   * and the second only closes the descriptor.
   */
  public void setIpcHandle(IMiPlayCastClient ipcHandle) {
    mIpcHandle = ipcHandle;
  }

  // CastClient
  public native long CastInitClient(String url, int protocol, int builder, String packageName);

  /**
   * Every native method below except the package-name setter takes the pointer from
   * CastInitClient; the wrapper methods further down always supply the current handler value.
   */
  public native int CastUnInitClient(long castClientPointer);

  public native int CastClientStart(long castClientPointer, int uriType, String uri);

  public native int CastClientStop(long castClientPointer);

  public native int CastClientPause(long castClientPointer, int privateData);

  public native int CastClientResume(long castClientPointer, int privateData);

  public native int CastClientSetSurface(long castClientPointer, Object surface);

  public native int CastClientSetPackageName(String packageName);

  public native int CastClientSetAttribute(long castClientPointer, int key, int value);

  public native int CastClientSetAttributeString(long castClientPointer, int key, String value);

  public native int CastClientSetAttributeByteArray(long castClientPointer, int key, byte[] value);

  public native int CastClientOnServiceDisconnected(long castClientPointer);

  public native int CastClientRegisterVideoPlugin(long castClientPointer);

  public native int CastClientRegisterAudioPlugin(long castClientPointer);

  public native int CastClientSetFileDescribe(long castClientPointer, int fd, String key);

  public synchronized void setHandler(long handler) {
    this.handler = handler;
  }

  public synchronized long GetHandler() {
    return handler;
  }

  public int initNative(URI uri, int privateData, String packageName) {
    // The service package name is handed to the native layer before the client is created, so the
    // native init can already see it.
    CastClientSetPackageName((MiPlayCastOption.getCastServicePackageName()));
    // A zero pointer means native creation failed: for example, if CastInitClient returns 0,
    // handler stays 0 and the method returns -1; any non-zero pointer gives 0.
    handler = CastInitClient(uri.uri, uri.type, privateData, packageName);
    if (handler == 0) {
      return -1;
    } else {
      return 0;
    }
  }

  public synchronized int unInitNative() {
    // The native client is released with the current pointer before handler is reset. Clearing
    // mCallback afterwards makes every later client event handler a silent no-op through its null
    // check.
    int result = CastUnInitClient(handler);
    handler = 0;
    mCallback = null;
    mIpcHandle = null;
    return result;
  }

  public int startNative(URI castCenterUri) {
    // Only non-null plugin slots are registered. A plugin added by registerPlugin after this call
    // is stored but not announced to the native side until startNative runs again.
    if (mVideoCallback != null) {
      CastClientRegisterVideoPlugin(handler);
    }
    if (mAudioCallback != null) {
      CastClientRegisterAudioPlugin(handler);
    }
    return CastClientStart(handler, castCenterUri.type, castCenterUri.uri);
  }

  public int stopNative() {
    return CastClientStop(handler);
  }

  public int pauseNative(int what) {
    return CastClientPause(handler, what);
  }

  public int resumeNative(int what) {
    return CastClientResume(handler, what);
  }

  public int attachSurfaceNative(Object surface) {
    return CastClientSetSurface(handler, surface);
  }

  public int setAttributeNative(int key, int value) {
    return CastClientSetAttribute(handler, key, value);
  }

  public int setAttributeNative(int key, String value) {
    // The overloads choose the native setter by value type: int, String or byte array.
    return CastClientSetAttributeString(handler, key, value);
  }

  public int setAttributeNative(int key, byte[] value) {
    return CastClientSetAttributeByteArray(handler, key, value);
  }

  public int setFileDescribe(int key, String value) {
    // The int argument goes to the native fd parameter and the string to its key parameter.
    return CastClientSetFileDescribe(handler, key, value);
  }

  public void onServiceDisconnected() {
    CastClientOnServiceDisconnected(handler);
  }

  // callback from native
  public void onConnected() {
    // Like the other client event handlers, this checks both the CastClient and its listener for
    // null, so events arriving after unInitNative, or before a listener is set, are dropped
    // silently.
    Log.d(TAG, "onConnected: ");
    CastClient cb = (CastClient) mCallback;
    if (cb != null) {
      if (cb.clientListener != null) {
        cb.clientListener.onConnected();
      }
    }
  }

  public void onDisconnected() {
    Log.d(TAG, "onDisconnected: ");
    CastClient cb = (CastClient) mCallback;
    if (cb != null) {
      if (cb.clientListener != null) {
        cb.clientListener.onDisconnected();
      }
    }
  }

  public void onStarted(int what) {
    Log.d(TAG, "onStarted: " + what);
    CastClient cb = (CastClient) mCallback;
    if (cb != null) {
      if (cb.clientListener != null) {
        cb.clientListener.onStarted(what);
      }
    }
  }

  public void onError(int what, int extra) {
    Log.d(TAG, "onError what " + what + " extra " + extra);
    CastClient cb = (CastClient) mCallback;
    if (cb != null) {
      if (cb.clientListener != null) {
        cb.clientListener.onError(what, extra);
      }
    }
  }

  public int onReceiveData(int mediaType, byte[] mediaData, int mediaDataLen, long mediaPts) {
    // Wraps the native buffer, its length and its presentation timestamp in a MediaData for the
    // listener. The result is 0 whether or not a listener received it.
    CastClient cb = (CastClient) mCallback;
    if (cb != null) {
      if (cb.clientListener != null) {
        MediaData data =
            new MediaData.Builder()
                .setMediaType(mediaType)
                .setMediaData(mediaData)
                .setMediaDataLen(mediaDataLen)
                .setMediaPts(mediaPts)
                .create();
        cb.clientListener.onReceiveData(data);
      }
    }
    return 0;
  }

  public void onInfo(int info, long para) {
    Log.d(TAG, "onInfo what " + info + " extra " + para);
    // Numeric codes 100001 through 100010 map to fixed names, any other code becomes "Unknow", and
    // para is passed on as a decimal string. For example, info 100003 with para 42 reaches the
    // listener as onInfo("VideoLatency", "42").
    CastClient cb = (CastClient) mCallback;
    if (cb != null) {
      if (cb.clientListener != null) {
        cb.clientListener.onInfo(
            info == 100001
                ? "ReceivedPlay"
                : info == 100002
                    ? "FirstPicDisplay"
                    : info == 100003
                        ? "VideoLatency"
                        : info == 100004
                            ? "AudioLatency"
                            : info == 100005
                                ? "Bitrate"
                                : info == 100006
                                    ? "BufferingStart"
                                    : info == 100007
                                        ? "BufferingEnd"
                                        : info == 100008
                                            ? "FirstAudioPCM"
                                            : info == 100009
                                                ? "SecureWin"
                                                : info == 100010
                                                    ? "VideoGamutType"
                                                    : "Unknow",
            "" + para);
      }
    }
  }

  public void onInfo(int what, MiPlayCastStateInfo stateInfo) {
    // This overload only logs; the state info is not forwarded to any listener.
    Log.d(TAG, "onInfo: ");
  }

  /**
   * Carries both video and audio fields. The video handlers copy format, width, height, fps,
   * profile, level and bitrate, and the audio handlers copy format, bitrate, channels, sampleBits
   * and sampleRate. As an inner class, each instance is tied to a proxy instance.
   */
  public class MiPlayCastMediaAttribute {
    public String format;
    public int width;
    public int height;
    public int fps;
    public int profile;
    public int level;
    public int bitrate;
    public int channels;
    public int sampleBits;
    public int sampleRate;
  }

  /**
   * Only read by the logging onInfo overload, which ignores its contents.
   */
  public class MiPlayCastStateInfo {
    public Object surface;
  }

  // ipc
  public int getServicePort() throws RemoteException {
    // Returns -1 when no IPC handle is set; a RemoteException from the binder call propagates to
    // the caller.
    Log.d(TAG, "client getNativeListenPort: port ");
    if (mIpcHandle != null) {
      return mIpcHandle.getServicePort();
    }
    return -1;
  }

  public void sendNativeFileDescriptor(int fd, String key) throws RemoteException {
    // From here the descriptor is owned by the ParcelFileDescriptor, so the caller must not close
    // fd itself. Adoption happens even when mIpcHandle is null. The binder call sends its own copy,
    // so this one is closed once sent, or at once without an IPC handle.
    try (ParcelFileDescriptor pfd_http_server = ParcelFileDescriptor.adoptFd(fd)) {
      Log.d(TAG, "client sendNativeFileDescriptor: fd " + fd + " key " + key);
      if (mIpcHandle != null) {
        mIpcHandle.setDescriptor(pfd_http_server, key);
      }
    } catch (IOException e) {
      Log.w(TAG, "close descriptor failed", e);
    }
  }

  public void registerPlugin(final int mediaType, MiPlayCastMediaPlugin callback) {
    // A mediaType that matches none of the three plugin types is ignored. Registering the same
    // type again replaces the earlier plugin, and passing null clears the slot.
    Log.d(TAG, "registerPlugin: mediaType " + mediaType);
    if (mediaType == MiPlayCastMediaPlugin.PlguinType.VIDEO.getValue()) mVideoCallback = callback;
    else if (mediaType == MiPlayCastMediaPlugin.PlguinType.AUDIO.getValue()) mAudioCallback = callback;
    else if (mediaType == MiPlayCastMediaPlugin.PlguinType.IMAGE.getValue()) mImageCallback = callback;
  }

  // video callback from native
  public int videoOnInit(MiPlayCastMediaAttribute attr) {
    // attr must be non-null because the log line reads it before the plugin check. Only the video
    // fields are copied into a new MiPlayCastMediaInfo for the plugin's onInit, and the result is
    // 0 whether or not a plugin exists.
    Log.d(TAG, "videoOnInit");
    Log.d(
        TAG,
        "videoOnInit: format:"
            + attr.format
            + " width:"
            + attr.width
            + " height:"
            + attr.height
            + " fps:"
            + attr.fps
            + " profile:"
            + attr.profile
            + " level:"
            + attr.level
            + " bitrate:"
            + attr.bitrate
            + " channels:"
            + attr.channels
            + " sampleBits:"
            + attr.sampleBits
            + " sampleRate："
            + attr.sampleRate);
    if (mVideoCallback != null) {
      MiPlayCastMediaInfo mediaInfo = new MiPlayCastMediaInfo();
      mediaInfo.setVideoWidth(attr.width);
      mediaInfo.setVideoHeight(attr.height);
      mediaInfo.setVideoBitrate(attr.bitrate);
      mediaInfo.setVideoFps(attr.fps);
      mediaInfo.setVideoFormat(attr.format);
      mediaInfo.setVideoLevel(attr.level);
      mediaInfo.setVideoProfile(attr.profile);
      mVideoCallback.onInit(mediaInfo);
    }
    return 0;
  }

  public int videoOnStart() {
    // The video and audio start, pause, resume and stop handlers each forward to the matching
    // plugin method only when that plugin is registered, and always return 0.
    Log.d(TAG, "videoOnStart: ");
    if (mVideoCallback != null) {
      mVideoCallback.onStart();
    }
    return 0;
  }

  public int videoOnPause() {
    Log.d(TAG, "videoOnPause: ");
    if (mVideoCallback != null) {
      mVideoCallback.onPause();
    }
    return 0;
  }

  public int videoOnResume() {
    Log.d(TAG, "videoOnResume: ");
    if (mVideoCallback != null) {
      mVideoCallback.onResume();
    }
    return 0;
  }

  public int videoOnStop() {
    Log.d(TAG, "videoOnStop: ");
    if (mVideoCallback != null) {
      mVideoCallback.onStop();
    }
    return 0;
  }

  public int videoOnRequestIDR() {
    // Forwards the native request to the video plugin, the only plugin type with this event.
    Log.d(TAG, "videoOnRequestIDR: ");
    if (mVideoCallback != null) {
      mVideoCallback.onRequestIDR();
    }
    return 0;
  }

  public int videoOnChangeMediaAttribute(int info, MiPlayCastMediaAttribute attr) {
    // The info code is passed through unchanged with a freshly built video MiPlayCastMediaInfo, so
    // the plugin receives the full new attribute set rather than only the changed values.
    Log.d(TAG, "videoOnChangeMediaAttribute");
    Log.d(
        TAG,
        "audioOnChangeMediaAttribute: format:"
            + attr.format
            + " width:"
            + attr.width
            + " height:"
            + attr.height
            + " fps:"
            + attr.fps
            + " profile:"
            + attr.profile
            + " level:"
            + attr.level
            + " bitrate:"
            + attr.bitrate
            + " channels:"
            + attr.channels
            + " sampleBits:"
            + attr.sampleBits
            + " sampleRate："
            + attr.sampleRate);
    if (mVideoCallback != null) {
      MiPlayCastMediaInfo mediaInfo = new MiPlayCastMediaInfo();
      mediaInfo.setVideoWidth(attr.width);
      mediaInfo.setVideoHeight(attr.height);
      mediaInfo.setVideoBitrate(attr.bitrate);
      mediaInfo.setVideoFps(attr.fps);
      mediaInfo.setVideoFormat(attr.format);
      mediaInfo.setVideoLevel(attr.level);
      mediaInfo.setVideoProfile(attr.profile);
      mVideoCallback.onChangeMediaAttribute(info, mediaInfo);
    }
    return 0;
  }

  // audio callback from native
  public int audioOnInit(MiPlayCastMediaAttribute attr) {
    // Mirrors videoOnInit but copies only the audio fields: format, bitrate, channels, sample bits
    // and sample rate. Width, height, fps, profile and level are logged but not forwarded.
    Log.d(TAG, "audioOnInit");
    Log.d(
        TAG,
        "audioOnInit: format:"
            + attr.format
            + " width:"
            + attr.width
            + " height:"
            + attr.height
            + " fps:"
            + attr.fps
            + " profile:"
            + attr.profile
            + " level:"
            + attr.level
            + " bitrate:"
            + attr.bitrate
            + " channels:"
            + attr.channels
            + " sampleBits:"
            + attr.sampleBits
            + " sampleRate："
            + attr.sampleRate);
    if (mAudioCallback != null) {
      MiPlayCastMediaInfo mediaInfo = new MiPlayCastMediaInfo();
      mediaInfo.setAudioFormat(attr.format);
      mediaInfo.setAudioBitrate(attr.bitrate);
      mediaInfo.setAudioChannels(attr.channels);
      mediaInfo.setAudioSamplebits(attr.sampleBits);
      mediaInfo.setAudioSamplerate(attr.sampleRate);
      mAudioCallback.onInit(mediaInfo);
    }
    return 0;
  }

  public int audioOnStart() {
    Log.d(TAG, "audioOnStart: ");
    if (mAudioCallback != null) {
      mAudioCallback.onStart();
    }
    return 0;
  }

  public int audioOnPause() {
    Log.d(TAG, "audioOnPause: ");
    if (mAudioCallback != null) {
      mAudioCallback.onPause();
    }
    return 0;
  }

  public int audioOnResume() {
    Log.d(TAG, "audioOnResume: ");
    if (mAudioCallback != null) {
      mAudioCallback.onResume();
    }
    return 0;
  }

  public int audioOnStop() {
    Log.d(TAG, "audioOnStop: ");
    if (mAudioCallback != null) {
      mAudioCallback.onStop();
    }
    return 0;
  }

  public int audioOnChangeMediaAttribute(int info, MiPlayCastMediaAttribute attr) {
    // Like the video variant, this builds a new MiPlayCastMediaInfo holding only the audio fields
    // and passes the info code through to the audio plugin. It returns 0 in every case.
    Log.d(TAG, "audioOnChangeMediaAttribute type:" + info);
    Log.d(
        TAG,
        "audioOnChangeMediaAttribute: format:"
            + attr.format
            + " width:"
            + attr.width
            + " height:"
            + attr.height
            + " fps:"
            + attr.fps
            + " profile:"
            + attr.profile
            + " level:"
            + attr.level
            + " bitrate:"
            + attr.bitrate
            + " channels:"
            + attr.channels
            + " sampleBits:"
            + attr.sampleBits
            + " sampleRate："
            + attr.sampleRate);
    if (mAudioCallback != null) {
      MiPlayCastMediaInfo mediaInfo = new MiPlayCastMediaInfo();
      mediaInfo.setAudioFormat(attr.format);
      mediaInfo.setAudioBitrate(attr.bitrate);
      mediaInfo.setAudioChannels(attr.channels);
      mediaInfo.setAudioSamplebits(attr.sampleBits);
      mediaInfo.setAudioSamplerate(attr.sampleRate);
      mAudioCallback.onChangeMediaAttribute(info, mediaInfo);
    }
    return 0;
  }
}
