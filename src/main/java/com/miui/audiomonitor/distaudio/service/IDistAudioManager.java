/*
 * Coordinates two-way distributed audio between this device and a remote one, in one of two roles
 * chosen at construction. In the client role (phones, and pads where ro.radio.noril is false) the
 * manager associates with a remote device and builds local uplink and downlink streams. It then
 * starts a MiCastServer and sends open commands through DistRpcClient. In the server role (other
 * pads) it hosts the RPC service, and the listener's openSpeaker/openMicrophone bring up the same
 * MiCast pair plus a DistPadAudioStream. initMiCast creates the shared MiCast client/server pair
 * and unInitMiCast destroys it, while the server's onStarted releases a latch that callers wait on
 * before using its endpoint. RPC replies reach mHandler through the post* methods, and device and
 * connection events fan out to every caller in mClientMap.
 */
package com.miui.audiomonitor.distaudio.service;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.miui.audiomonitor.distaudio.IDistAudioCallback;
import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;
import com.miui.audiomonitor.distaudio.data.DistAudioRoute;
import com.miui.audiomonitor.distaudio.data.DistHardwareInfo;
import com.miui.audiomonitor.distaudio.message.DistAudioObject;
import com.miui.audiomonitor.distaudio.message.DistRpcClient;
import com.miui.audiomonitor.distaudio.message.DistRpcServerPresenter;
import com.miui.audiomonitor.distaudio.message.ServiceRpcInterfaceListener;
import com.miui.audiomonitor.distaudio.micast.MiCastClient;
import com.miui.audiomonitor.distaudio.micast.MiCastServer;
import com.miui.audiomonitor.distaudio.resource.DistAudioStream;
import com.miui.audiomonitor.distaudio.resource.DistPadAudioStream;
import com.miui.audiomonitor.distaudio.resource.ResourceManager;
import com.miui.audiomonitor.distaudio.utils.AesEcbPkcs5Util;
import com.miui.audiomonitor.distaudio.utils.AndroidUtils;
import com.miui.audiomonitor.distaudio.utils.DeviceUtils;
import com.miui.audiomonitor.distaudio.utils.ResultCode;
import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.dist.hardware.data.AssociationInfo;
import com.xiaomi.dist.hardware.data.DHType;
import com.xiaomi.dist.hardware.data.HardwareInfo;
import com.xiaomi.dist.hardware.data.MediumFilterPolicy;
import com.xiaomi.dist.hardware.kit.ClientManager;
import com.xiaomi.dist.hardware.kit.DistributedHardwareClient;
import com.xiaomi.miplay.mediacastio.common.MediaData;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import miuix.core.util.SystemProperties;

/**
 * Process-wide singleton; every field below belongs to the one instance that getInstance hands out
 * until release clears it.
 */
public class IDistAudioManager {
    /**
     * Set only after connectDistAudioDevice reports RESULT_OK and cleared by
     * disconnectDistAudioDevice; the communication-device listener changes mute state only while
     * this is true.
     */
    public boolean isRouting;
    private static final String TAG = "DAS_IDistAudioManager";

    /**
     * Compared with mResourceManager.getLocalDeviceType() to pick the RPC role in the constructor
     * and in release.
     */
    private static final int PHONE = 1;
    private static final int PAD = 2;

    private ResourceManager mResourceManager;
    private final DistributedHardwareClient mHwMicrophoneClient;
    private final DistributedHardwareClient mHwSpeakerClient;
    private final ClientManager clientManager;
    private final Context mContext;
    private DistRpcClient rpcClient;
    /**
     * Incremented on every initMiCast so each session gets fresh names, e.g. the second init on
     * device "A" names both client and server "A/2".
     */
    private int mMiCastCnt = 0;
    /**
     * Guards startMiCastServerIfNeeded so the server starts once per MiCast session; unInitMiCast
     * resets it.
     */
    private boolean isMiCastServerStarted = false;
    /**
     * Static and keyed by caller string, so a second registration under the same caller replaces
     * the first entry.
     */
    private static final ConcurrentHashMap<String, DistAudioClient> mClientMap = new ConcurrentHashMap<>();
    private static volatile IDistAudioManager INSTANCE = null;

    private MiCastClient miCastClient;
    private MiCastServer miCastServer;
    /**
     * True from initMiCast until unInitMiCast; while set, initMiCast returns at once and the pad
     * listener skips its init call.
     */
    private static boolean miCastInited = false;
    /**
     * waitMiCastServerOnStarted never waits longer than this; on timeout it only logs and the
     * caller carries on.
     */
    private static final long WAIT_ON_START_CONNECTION_TIMEOUT_MS = 5000;//mica server open 启动超时

    /**
     * Upper bound for the remote association query in getAssociationInfo before it gives up and
     * returns null.
     */
    private static final long TIMEOUT_GET_ASSOCIATION = 5000;

    /**
     * Assigned in initMiCast from the client's and server's async init; isMiPlayInit blocks on
     * both.
     */
    private CompletableFuture<Boolean> mClientInitFuture;
    private CompletableFuture<Boolean> mServerInitFuture;

    /**
     * One-shot latch recreated by each initMiCast, counted down by the server's onStarted and set
     * to null by unInitMiCast.
     */
    private CountDownLatch mMiPlayOnStartLatch;
    /**
     * Endpoint the MiCastClient connects to, taken from the MSG_OPEN_MIC reply in the client role
     * or from openSpeaker's arguments in the server role.
     */
    private String remoteIP;
    private int remotePort;

    /**
     * Route passed to the last connectDistAudioDevice that got past association;
     * disconnectDistAudioDevice clears it.
     */
    private DistAudioRoute curDistAudioRoute;

    /**
     * Static, so at most one failure callback is sent per connection attempt no matter how many
     * MiCast callbacks fail; connectDistAudioDevice resets it.
     */
    private static boolean hasSendErrorCode = false;
    /**
     * what codes for mHandler; the handler acts only on open speaker, open mic and start mic
     * stream, and every other code falls to its default branch.
     */
    private static final int MSG_OPEN_SPEAKER = 1;
    private static final int MSG_OPEN_MIC = 2;
    private static final int MSG_CLOSE_SPEAKER = 3;
    private static final int MSG_CLOSE_MIC = 4;
    private static final int MSG_START_SPEAKER_STREAM = 5;
    private static final int MSG_STOP_SPEAKER_STREAM = 6;
    private static final int MSG_START_MIC_STREAM = 7;
    private static final int MSG_STOP_MIC_STREAM = 8;

    private AudioManager mAudioManager;

    /**
     * Client-role stream, created fresh by each connectDistAudioDevice and released by
     * backToPhone.
     */
    public DistAudioStream mDistAudioStream = null;

    /**
     * Server-role stream, created by initPadStream in the constructor; it stays null in the client
     * role.
     */
    public DistPadAudioStream mDistPadAudioStream = null;

    /**
     * MiCast callbacks branch on this to decide between tearing down the pad stream and returning
     * audio to the phone.
     */
    private boolean isPad = false;//是否是平板注册rpcserver

    /**
     * Outside the "cn" region the dist_record_stop audio parameter is switched on at connect and
     * off at disconnect and release.
     */
    private boolean isCNRegion = false;

    /**
     * Single thread that delivers communication-device changes; release removes the listener and
     * then shuts it down.
     */
    private final ExecutorService mExecutorService =  Executors.newSingleThreadExecutor();
    /**
     * Builds the hardware clients after the resource manager because both clients report to the
     * manager's listener, then picks the RPC role from the device type and the radio property.
     */
    private IDistAudioManager(Context context) {
        Log.d(TAG, "IDistAudioManager: 0926");
        mContext = AndroidUtils.getSafeContext(context);

        mResourceManager = ResourceManager.getInstance(mContext);
        // Registers the static fan-out callback so resource-manager device changes reach every
        // caller in mClientMap.
        mResourceManager.registerDistAudioDeviceChangeCallback(mDistAudioCallback);
        clientManager = ClientManager.getInstance(mContext);
        mHwMicrophoneClient = clientManager.acquireDistributedHardwareClient(
                DHType.MIC,
                MediumFilterPolicy.NEAR_AND_REMOTE,
                mResourceManager.mHardwareStateChangeListenerImpl);
        mHwSpeakerClient = clientManager.acquireDistributedHardwareClient(
                DHType.SPEAKER,
                MediumFilterPolicy.NEAR_AND_REMOTE,
                mResourceManager.mHardwareStateChangeListenerImpl);


        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        rpcClient = new DistRpcClient(context,this);
        // Requires getLocalDeviceRegion to return a non-null value, because equals is called on it
        // directly.
        isCNRegion = mResourceManager.getLocalDeviceRegion().equals("cn");
        Log.d(TAG, "IDistAudioManager: LocalRegion " + mResourceManager.getLocalDeviceRegion());
        //初始化rpc平板服务
        boolean cellular_net_nosupport = SystemProperties.getBoolean("ro.radio.noril", false);
        // Seeds the headset flag before the listener exists; the listener keeps it current
        // afterwards.
        isHeadsetCommunicationDevice = DeviceUtils.isHeadsetCommunicationDevice(context);
        mAudioManager.addOnCommunicationDeviceChangedListener(mExecutorService, onCommunicationDeviceChangedListener);
        // A pad whose ro.radio.noril property is false takes the client path like a phone; only
        // when it is true does the pad host the RPC service and create the pad stream.
        if (mResourceManager.getLocalDeviceType() == PAD) {
            if (!cellular_net_nosupport) {
                Log.i(TAG, "init cellular_net PAD client ");

                rpcClient.initRpcClient();
            } else {
                Log.i(TAG, "init PAD service ");
                DistRpcServerPresenter.getInstance(mContext).startDistRpcService();
                DistRpcServerPresenter.registerRpcInterfaceListener(mListener);
                //Pad端初始化audiostream 仅用来接收解码后播放
                this.isPad = true;
                initPadStream();
            }
        } else {
            Log.i(TAG,"init PHONE client ");
            rpcClient.initRpcClient();
        }


        try {
            // Fresh 128-bit AES key per instance; it is Base64-encrypted and handed to the peer
            // with the server endpoint. If generation fails, no local key is set.
            mResourceManager.setLocalKey(AesEcbPkcs5Util.generateKey(128));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    /**
     * Double-checked locking on the volatile INSTANCE; only the first caller's context is used,
     * and after release the next call builds a new manager.
     */
    public static IDistAudioManager getInstance(Context context) {
        Log.d(TAG, "getInstance: ");
        if (INSTANCE == null) {
            synchronized (IDistAudioManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new IDistAudioManager(context);
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Tears down in dependency order: audio streams, the MiCast pair, hardware clients, registered
     * callers, the RPC role, resource manager, and the listener with its executor. It then clears
     * INSTANCE so getInstance rebuilds.
     */
    public void release() {
        Log.i(TAG, "release: ");

        if(!isCNRegion) {
            mAudioManager.setParameters("dist_record_stop=off");
        }

        //踢除device
        if (isPad) {
            closeMic();
            closeSpeaker();
        } else {
            backToPhone();
        }

        this.unInitMiCast();
        ClientManager.getInstance(mContext).releaseDistributedHardwareClient(
                mHwMicrophoneClient,
                mResourceManager.mHardwareStateChangeListenerImpl);
        ClientManager.getInstance(mContext).releaseDistributedHardwareClient(
                mHwSpeakerClient,
                mResourceManager.mHardwareStateChangeListenerImpl);

        // The map is static, so this drops every registration; callers must register again with
        // the next instance.
        mClientMap.clear();

        if(mResourceManager.getLocalDeviceType() == PHONE) {
            rpcClient.release();
        }
        if(mResourceManager.getLocalDeviceType() == PAD) {
            DistRpcServerPresenter.unregisterRpcInterfaceListener();
            DistRpcServerPresenter.getInstance(mContext).stopDistRpcService();
        }

        mResourceManager.release();

        mAudioManager.removeOnCommunicationDeviceChangedListener(onCommunicationDeviceChangedListener);
        mExecutorService.shutdown();

        INSTANCE = null;
    }

    /**
     * Returns false for an empty id, the local id or an unknown device; otherwise it tests the
     * trusted device's medium bit mask.
     */
    public boolean isRemoteDevice(String remoteDeviceId) {
        if (TextUtils.isEmpty(remoteDeviceId)) {
            Log.w(TAG, "isOnlineByRemote: empty deviceId");
            return false;
        }

        if (TextUtils.equals(remoteDeviceId, mResourceManager.getLocalDeviceId())) {
            Log.w(TAG, "isOnlineByRemote: local device");
            return false;
        }

        TrustedDeviceInfo info = NetworkingManager.getInstance(mContext)
                .getTrustedDeviceInfo(remoteDeviceId);
        if (info == null) {
            return false;
        }
        int mediumTypes = info.getMediumTypes();
        // remote only when the remote networking medium is present without a local wlan medium
        boolean containsRemote = (mediumTypes & 0x40000) != 0;
        boolean containsWlan = (mediumTypes & 0x80) != 0
                || (mediumTypes & 0x10000) != 0;

        // Example: mediumTypes 0x40000 gives true, while 0x40080 gives false because the 0x80 bit
        // counts as wlan.
        final boolean isRemote = containsRemote && !containsWlan;
        Log.d(TAG, "isRemoteDevice: " + isRemote + " (mediumTypes=" + mediumTypes + ")");
        return isRemote;
    }

    //初始化micast 根据是否支持远程挪移  切换policy
    public synchronized void initMiCast(boolean isRemoteDevice) {
        if (miCastInited) {
            Log.d(TAG, "initMiCast: miCastInited");
            return;
        } else {
            Log.d(TAG, "initMiCast: remote " + isRemoteDevice);
        }


        mMiCastCnt ++;
        // Client and server share the same name within one session.
        String clientName = mResourceManager.getLocalDeviceId() + "/" + mMiCastCnt;
        miCastClient = new MiCastClient(mContext,
                clientName, mResourceManager.getLocalDeviceId(),isRemoteDevice);

        //server端
        String serverName = mResourceManager.getLocalDeviceId() + "/" + mMiCastCnt;
        miCastServer = new MiCastServer(mContext,
                serverName, mResourceManager.getLocalDeviceId(),isRemoteDevice);

        // Client callbacks: in the client role a connection triggers rpcStartMicStream, while
        // disconnect or error sends one failure report and returns audio to the phone. In the
        // server role both close the pad streams, and either way the MiCast pair is destroyed.
        miCastClient.setStateCallback(new MiCastClient.StateCallback() {
            @Override
            public void onConnected() {
                Log.d(TAG, "MiCastClient onConnected: ");
                if (!isPad) {
                    Log.d(TAG, "phone client return connected!, before rpc start mic stream");
                    if (miCastClient != null) {
                        rpcClient.rpcStartMicStream(miCastClient.getMicId());
                    } else {
                        Log.d(TAG, "onConnected: miCastClient is null");
                    }
                }
            }

            @Override
            public void onDisconnected() {
                if (!isPad) {
                    Log.d(TAG, "phone MiCastClient onDisconnected: ");
                    if (miCastClient != null) {
                        sendErrorCode(mResourceManager.getDevice(miCastClient.getRemoteDeviceId()));
                    }
                    backToPhone();
                    unInitMiCast();
                } else {
                    Log.d(TAG, "pad MiCastClient onDisconnected: ");
                    closeSpeaker();
                    closeMic();
                    unInitMiCast();
                }
            }

            @Override
            public void onReceiveData(MediaData mediaData) {
                if (isPad) {
                    if(mDistPadAudioStream != null) {
                        mDistPadAudioStream.playCastAudioData(mediaData.getMediaData(), mediaData.getMediaPts());
                    }
                } else {
                    if (mDistAudioStream != null) {
                        mDistAudioStream.playCastAudioData(mediaData.getMediaData(),mediaData.getMediaPts());
                    }
                }
            }

            @Override
            public void onError(int code, int msg) {
                Log.d(TAG, "MiCastClient onError: ");
                if (isPad) {
                    Log.d(TAG, "pad onError: ");
                    closeSpeaker();
                    closeMic();
                    unInitMiCast();
                } else {
                    Log.d(TAG, "phone onError: ");
                    //踢除device
                    if (miCastClient != null && miCastClient.getRemoteDeviceId() != null){
                        sendErrorCode(mResourceManager.getDevice(miCastClient.getRemoteDeviceId()));
                    }
                    backToPhone();
                    unInitMiCast();
                }
            }
        });

        // Server callbacks: a connection starts the phone uplink, and disconnect or error tears
        // down the same way as the client callbacks.
        miCastServer.setStateCallback(new MiCastServer.StateCallback() {
            @Override
            public void onConnected() {
                if (!isPad) {
                    if (mDistAudioStream != null) {
                        mDistAudioStream.startAudioUplinkStream();
                    }
                }
                Log.d(TAG, "MiCastServer onConnected: ");
            }

            @Override
            public void onDisconnected() {
                if (!isPad) {
                    Log.d(TAG, "phone MiCastServer onDisconnected: ");
                    backToPhone();
                    unInitMiCast();
                } else {
                    Log.d(TAG, "pad MiCastServer onDisconnected: ");
                    closeSpeaker();
                    closeMic();
                    unInitMiCast();
                }
            }
            //server 启动后回调
            @Override
            public void onStarted(int localPort) {
                Log.d(TAG, "Micast server onstarted!!");
                super.onStarted(localPort);
                //ip port 根据需求传递给对端rpc
                DistRpcServerPresenter.setParams(miCastServer.getLocalIp(),localPort, AesEcbPkcs5Util.encryptBase64(mResourceManager.getLocalKey()));
                Log.d(TAG, "onStarted: mMiPlayOnStartLatch.countDown");
                // Unblocks waitMiCastServerOnStarted before its timeout; the latch is created
                // before asyncInit, so it exists whenever this runs in the same session.
                mMiPlayOnStartLatch.countDown();

            }

            @Override
            public void onError(int code, int msg) {
                if (isPad) {
                    Log.d(TAG, "Pad MiCastServer onError: code " + code + " msg " + msg);
                    closeMic();
                    closeSpeaker();
                    unInitMiCast();
                } else {
                    Log.d(TAG, "Phone MiCastServer onError: code " + code + " msg " + msg);
                    //踢除device
                    if (miCastClient != null && miCastClient.getRemoteDeviceId() != null) {
                        sendErrorCode(mResourceManager.getDevice(miCastServer.getRemoteDeviceId()));
                    }
                    backToPhone();
                    unInitMiCast();
                }
            }
        });

        // Created before asyncInit and before any start call, so onStarted always finds the latch
        // of the current session.
        mMiPlayOnStartLatch = new CountDownLatch(1);

        // Only remote (non-wlan) devices switch the networking policy; local sessions leave it
        // unchanged.
        if (isRemoteDevice){
            Log.d(TAG, "UPDATE_POLICY_REMOTE_NETWORKING");
            NetworkingManager.getInstance(mContext)
                .updateNetworkingPolicy(4, "runtime-demo");
        }

        // Init runs asynchronously; its outcome is read later through the futures, and
        // isMiPlayInit blocks until both complete.
        miCastClient.asyncInit();
        mClientInitFuture = miCastClient.getInitFuture();
        miCastServer.asyncInit();
        mServerInitFuture = miCastServer.getInitFuture();

        miCastInited = true;
        // Publishes the new server to the resource manager; each init replaces the previous one.
        mResourceManager.setMiplayServer(miCastServer);
    }

    //平板端挂载rpc成功后初始化pad音频播放
    public void initPadStream () {
        Log.d(TAG, "initPadStream: ");
        mDistPadAudioStream = new DistPadAudioStream(mContext);
    }

    /**
     * Assumes initPadStream has run; in the client role the pad stream is null.
     */
    public void setMicMute (boolean state) {
        Log.d(TAG, "setMicMute: state:" + state);
        mDistPadAudioStream.setMicMute(state);
    }

    public boolean getMicMute () {
        return mDistPadAudioStream.getMicMute();
    }

    //平板端创建audiotrack接收音频数据
    public void openSpeaker () {
        Log.d(TAG, "openSpeaker: ");
        mDistPadAudioStream.openSpeaker();
    }

    //平板端创建audiorecord采集音频数据
    public void openMic () {
        Log.d(TAG, "openMic: ");
        if (mDistPadAudioStream != null) {
            mDistPadAudioStream.openMic();
        }
    }

    /**
     * Does nothing when no pad stream exists, so release and MiCast callbacks can call it in
     * either role.
     */
    public void closeSpeaker () {
        Log.d(TAG, "closeSpeaker: ");
        if(mDistPadAudioStream != null) {
            mDistPadAudioStream.stopSpeaker();
        }
    }

    public void closeMic () {
        Log.d(TAG, "closeMic: ");
        if(mDistPadAudioStream != null) {
            mDistPadAudioStream.stopMic();
        }
    }

    /**
     * Static and synchronized: the flag lets only the first failure through, e.g. client onError
     * followed by server onError gives one RESULT_DEVICE_CONNECT_FAILED callback until
     * connectDistAudioDevice resets the flag.
     */
    private static synchronized void sendErrorCode(DistAudioDeviceInfo remoteDeviceInfo) {
        if (!hasSendErrorCode) {
            mDistAudioCallback.onConnectionStatus(remoteDeviceInfo,
                    ResultCode.RESULT_DEVICE_CONNECT_FAILED.getCode(),
                    ResultCode.RESULT_DEVICE_CONNECT_FAILED.getMsg());
            hasSendErrorCode = true;
        }
    }


    //先关联设备，关联成功后再连接
    public void associate(DistAudioRoute route) {
        Log.d(TAG, "associate: " + route.getDeviceInfo().getDeviceId());
        mHwMicrophoneClient.associate(mResourceManager.getOriginDevInfo(route.getDeviceInfo().getDeviceId()), new DistributedHardwareClient.AssociationListener() {
            @Override
            public <T> void onSuccess(T t) {
                Log.d(TAG, "associate onSuccess: ");
                AssociationInfo info = (AssociationInfo) t;
                mResourceManager.addAssociationInfo(info);
                connectDistAudioDevice(route);
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "associate onError: ");
                sendErrorCode(route.getDeviceInfo());
            }
        }, 1);

    }


    /**
     * Client-role connect: after association, it inits MiCast and starts the server. It then
     * creates the uplink and downlink streams, reports the result, waits for the server's
     * onStarted and sends at most one open-speaker and one open-mic RPC.
     */
    public void connectDistAudioDevice(DistAudioRoute route) {
        String deviceId = route.getDeviceInfo().getDeviceId();
        AssociationInfo associationInfo = getAssociationInfo(deviceId);
        // Without association the call hands off to asynchronous associate and returns; the
        // connect resumes from its onSuccess.
        if (associationInfo == null) {
            associate(route);
            return;
        }

        Log.d(TAG, "connectDistAudioDevice: " + route.getDeviceInfo().toString());
        curDistAudioRoute = route;
        int countSpeaker = 0;
        int countMic = 0;
        // Binds the RPC client to this device before any open command is sent.
        rpcClient.setServiceForDevice(deviceId);

        // Re-arms the one-shot failure report for this attempt.
        hasSendErrorCode = false;
        this.initMiCast(isRemoteDevice(deviceId));
        miCastClient.setRemoteDeviceId(deviceId);
        miCastServer.setRemoteDeviceId(deviceId);
        Log.d(TAG, "connectDistAudioDevice: ===============start micastserver");

        // Blocks until both MiCast inits finish; on failure isMiPlayInit has already destroyed the
        // pair, so nothing needs undoing here.
        if (!isMiPlayInit()) {
            Log.d(TAG, "connectDistAudioDevice: miPlay init failed");
            return;
        }
        //启动微播放服务器
        miCastServer.start();

        if (route.equals(curDistAudioRoute)) {
            Log.d(TAG, "connectDistAudioDevice: curRoute is streaming");
        }
        DistAudioDeviceInfo dInfo = mResourceManager.getDevice(route.getDeviceInfo().getDeviceId());

        // A new stream replaces any earlier one; each failure branch below releases it, destroys
        // MiCast and reports RESULT_DEVICE_CONNECT_FAILED.
        mDistAudioStream = new DistAudioStream(mContext);

        // Return code 0 means success. The mic is muted unless a headset is the communication
        // device, and the listener later lifts the mute when one appears.
        if (mDistAudioStream.createAudioUplinkStream(mContext) == 0) {
            if (!isHeadsetCommunicationDevice) {
                mDistAudioStream.setMicMute(true);
            }

        } else {
            mDistAudioStream.release();
            mDistAudioStream = null;
            unInitMiCast();
            mDistAudioCallback.onConnectionStatus(route.getDeviceInfo(),
                    ResultCode.RESULT_DEVICE_CONNECT_FAILED.getCode(),
                    ResultCode.RESULT_DEVICE_CONNECT_FAILED.getMsg());
            return;
        }

        // On downlink failure the mic mute set above is cleared first, so local audio is not left
        // muted after release.
        if (mDistAudioStream.createAudioDownlinkStream() == 0) {
            if (!isHeadsetCommunicationDevice) {
                mDistAudioStream.setSpeakMute(true);
            }
        } else {
            mDistAudioStream.setMicMute(false);
            mDistAudioStream.release();
            mDistAudioStream = null;
            unInitMiCast();
            mDistAudioCallback.onConnectionStatus(route.getDeviceInfo(),
                    ResultCode.RESULT_DEVICE_CONNECT_FAILED.getCode(),
                    ResultCode.RESULT_DEVICE_CONNECT_FAILED.getMsg());
            return;
        }

        // Success is reported before the server start is awaited, so callers may see RESULT_OK
        // before the open RPCs go out.
        mDistAudioCallback.onConnectionStatus(route.getDeviceInfo(),
                ResultCode.RESULT_OK.getCode(), ResultCode.RESULT_OK.getMsg());
        isRouting = true;
        if (!isMiPlayInit()) {
            Log.d(TAG, "connectDistAudioDevice: miPlay init failed");
            mDistAudioCallback.onConnectionStatus(route.getDeviceInfo(),
                    ResultCode.RESULT_DEVICE_CONNECT_FAILED.getCode(),
                    ResultCode.RESULT_DEVICE_CONNECT_FAILED.getMsg());
            return;
        }
        // Waits at most 5000 ms; the open-speaker RPC below reads the server's local IP and port,
        // which onStarted has published by then.
        waitMiCastServerOnStarted();

        // 发送打开指令到远端设备
        for (DistHardwareInfo info : dInfo.mHwAttrs) {
            // The counters allow one command per type, e.g. attributes SPEAKER, SPEAKER, MIC send
            // one open-speaker and one open-mic RPC.
            Log.d(TAG, "connectDistAudioDevice: info.dhType ==> " +info.dhType+"countSpeaker:"+countSpeaker+"countMic:"+countMic);
            if (!info.dhType.equals("SPEAKER") || countSpeaker >= 1) {
                // device exclusivity 互斥
            } else {
                countSpeaker ++;
                Log.d(TAG, "connectDistAudioDevice: client send open speaker rpcCommand ==>");
                // Only the speaker command carries this server's endpoint and encrypted key; the
                // mic endpoint comes back in the MSG_OPEN_MIC reply.
                rpcClient.rpcOpenSpeaker(
                        mResourceManager.getLocalDeviceId(),
                        info,
                        false,
                        miCastServer.getLocalIp(),
                        miCastServer.getLocalPort(),
                        AesEcbPkcs5Util.encryptBase64(mResourceManager.getLocalKey()));

            }
            if (!info.dhType.equals("MIC") || countMic >= 1) {
                // device exclusivity 互斥
            } else {
                countMic ++;
                Log.d(TAG, "connectDistAudioDevice: client send open mic rpcCommand ==>");
                rpcClient.rpcOpenMicrophone(mResourceManager.getLocalDeviceId(),
                        info,
                        false);

            }
        }

        if(!isCNRegion) {
            mAudioManager.setParameters("dist_record_stop=on");
        }
    }

    /**
     * Requires initMiCast to have run, since the latch is null otherwise. A timeout or interrupt
     * is only logged, so callers continue either way.
     */
    public void waitMiCastServerOnStarted() {
        try {
            long startTime = System.currentTimeMillis();
            Log.d(TAG,"wait miPlay server onStarted");
            boolean ret = mMiPlayOnStartLatch.await(WAIT_ON_START_CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            long duration = System.currentTimeMillis() - startTime;
            Log.d(TAG, "waitMiCastServerOnStart: " + (ret ? "wait server onStarted time: " + duration : "miPlay server onStarted timeout.... 100ms"));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Server-role start; synchronized so an openSpeaker and an openMicrophone in one session start
     * the server only once.
     */
    private synchronized void startMiCastServerIfNeeded() {
        if (!isMiCastServerStarted) {
            Log.d(TAG, "startMiCastServerIfNeeded: ");
            if (!isMiPlayInit()) {
                Log.d(TAG, "startMiCastServerIfNeeded: miPlay init failed");
                return;
            }
            miCastServer.start();
            isMiCastServerStarted = true;
        }
    }

    /**
     * Blocks on both init futures with no timeout. A false result, execution failure or interrupt
     * destroys the MiCast pair and returns false, so callers must not touch miCastClient or
     * miCastServer afterwards.
     */
    public boolean isMiPlayInit() {
        try {
            Log.d(TAG, "isMiPlayInit: ");
            if (!mClientInitFuture.get() || !mServerInitFuture.get()) {
                Log.d(TAG, "isMiPlayInit: false");
                unInitMiCast();
                return false;
            }
            Log.d(TAG, "isMiPlayInit: success");
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            unInitMiCast();
            return false;
        }
        return true;
    }

    /**
     * Tears down whatever is active even if route differs from curDistAudioRoute, which is only
     * logged.
     */
    public void disconnectDistAudioDevice(DistAudioRoute route) {
        if (!route.equals(curDistAudioRoute)) {
            Log.d(TAG, "disconnectDistAudioDevice: not curDistAudioRoute");
        }
        route.getDeviceInfo().getDeviceId();
        Log.d(TAG, "disconnectDistAudioDevice: ");
        if(!isCNRegion) {
            mAudioManager.setParameters("dist_record_stop=off");
        }

        this.backToPhone();


        this.unInitMiCast();
        isRouting = false;
        curDistAudioRoute = null;
    }

    /**
     * True when the current communication device is a headset; updated by the listener below on
     * mExecutorService.
     */
    public boolean isHeadsetCommunicationDevice;
    /**
     * When routing is active, unmutes both local directions for a headset and mutes them
     * otherwise, e.g. switching to the earpiece mutes mic and speaker again.
     */
    private final AudioManager.OnCommunicationDeviceChangedListener onCommunicationDeviceChangedListener =
            new AudioManager.OnCommunicationDeviceChangedListener(){
        @Override
        public void onCommunicationDeviceChanged(AudioDeviceInfo audioDeviceInfo) {
                Log.d(TAG, "onCommunicationDeviceChanged: "
                        + (audioDeviceInfo != null ? audioDeviceInfo.getType() : null));
                if (audioDeviceInfo != null
                        && DeviceUtils.isHeadsetCommunicationDevice(audioDeviceInfo)) {
                    isHeadsetCommunicationDevice = true;
                } else {
                    isHeadsetCommunicationDevice = false;
                }

                if (mDistAudioStream != null && isRouting) {
                    mDistAudioStream.setSpeakMute(!isHeadsetCommunicationDevice);
                    mDistAudioStream.setMicMute(!isHeadsetCommunicationDevice);
                }
        }
    };

    /**
     * Built with only a callback, so it runs on the looper of whichever thread first constructed
     * the manager; returning false leaves the message unconsumed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // Reply to the phone's open-mic RPC carrying the pad server's endpoint and key;
                // starting the client leads to onConnected, which sends rpcStartMicStream.
                case MSG_OPEN_MIC: {
                    DistAudioObject obj = (DistAudioObject) message.obj;
                    remoteIP = obj.params.ip;
                    remotePort = obj.params.port;

                    Log.d(TAG, "handleMessage: MSG_OPEN_MIC ip:" + remoteIP + " port:" + remotePort);
                    if (obj.params.encryptKey != null) {
                        // Stores the peer's key only when one is supplied; otherwise the previous
                        // remote key stays.
                        mResourceManager.setRemoteKey(AesEcbPkcs5Util.decryptBase64(obj.params.encryptKey));
                    }

                    // If MiCast was destroyed before the reply arrived, the endpoint is stored but
                    // no connection is made.
                    if(miCastClient != null) {
                        miCastClient.setServerIpAndPort(remoteIP, remotePort);
                        miCastClient.setMicId(obj.micId);
                        miCastClient.start();
                    }
                }
                break;
                // When the remote confirms the mic stream, the phone starts playing downlink
                // audio; a stream released by backToPhone in the meantime is skipped.
                case MSG_START_MIC_STREAM: {
                    DistAudioObject obj = (DistAudioObject) message.obj;
                    if (obj.returnStatus) {
                        Log.d(TAG, "sypsyp client start mic stream");
                        if (mDistAudioStream == null) {
                            Log.d(TAG, "handleMessage: mDistAudioStream not init");
                            break;
                        }
                        mDistAudioStream.startAudioDownlinkStream();
                    }
                    break;
                }
                // Two-step speaker setup: a confirmed open is followed by a start-stream RPC with
                // the returned speaker id.
                case MSG_OPEN_SPEAKER: {
                    DistAudioObject obj = (DistAudioObject) message.obj;
                    if (obj.returnStatus) {
                        rpcClient.rpcStartSpeakerStream(obj.speakerId);
                    }
                    break;
                }
                default:
                    break;
                }
            return false;


        }
    });

    /**
     * The post* methods move RPC results onto mHandler's thread; each message carries the
     * DistAudioObject as obj.
     */
    public void postOpenSpeaker(DistAudioObject obj) {
        Message message = Message.obtain();
        message.what = MSG_OPEN_SPEAKER;
        message.obj = obj;

        mHandler.sendMessage(message);
    }

    public void postOpenMicrophone(DistAudioObject obj) {
        Log.d(TAG, "postOpenMicrophone: ");
        Message message = Message.obtain();
        message.what = MSG_OPEN_MIC;
        message.obj = obj;

        mHandler.sendMessage(message);
    }

    public void postStartSpeakerStream(DistAudioObject obj) {
        Message message = Message.obtain();
        message.what = MSG_START_SPEAKER_STREAM;
        message.obj = obj;

        mHandler.sendMessage(message);
    }

    public void postStartMicStream(DistAudioObject obj) {
        Message message = Message.obtain();
        message.what = MSG_START_MIC_STREAM;
        message.obj = obj;

        mHandler.sendMessage(message);
    }

    /**
     * Idempotent under the same lock as initMiCast; destruction is asynchronous, and nulling the
     * latch means waitMiCastServerOnStarted needs a new initMiCast first.
     */
    public void unInitMiCast() {
        Log.d(TAG, "unInitMiCast: ");
        synchronized (this) {
            if (miCastInited) {
                miCastClient.asyncDestroy();
                miCastClient = null;
                miCastServer.asyncDestroy();
                isMiCastServerStarted = false;
                miCastServer = null;
                miCastInited = false;
                mMiPlayOnStartLatch = null;
            }
        }
    }

    /**
     * Stops the client-role stream and clears both mutes before releasing it; it does nothing when
     * no stream exists, which makes repeated calls from several callbacks harmless.
     */
    public void backToPhone() {
        Log.d(TAG, "backToPhone: start" );
        synchronized (this) {
            if (mDistAudioStream != null) {
                Log.d(TAG, "backToPhone: stop and release DistAudioStream");
                mDistAudioStream.stop();
                mDistAudioStream.setMicMute(false);
                mDistAudioStream.setSpeakMute(false);
                mDistAudioStream.release();
                mDistAudioStream = null;
            }
        }

        Log.d(TAG, "backToPhone: end" );
    }

    private boolean hasDevice(HardwareInfo info) {
        return mResourceManager.containDevice(info.getDeviceId());
    }

    /**
     * Cache first, then the remote list bounded by TIMEOUT_GET_ASSOCIATION. The first entry whose
     * remote id matches is cached and returned; an empty list, no match, timeout or failure gives
     * null.
     */
    private AssociationInfo getAssociationInfo(String deviceId) {
        AssociationInfo cacheInfo = mResourceManager.getAssociationInfo(deviceId);
        if (cacheInfo != null) {
            Log.d(TAG, "getAssociationInfo: cache hit");
            return cacheInfo;
        }

        try {
            Log.d(TAG, "getAssociationInfo: get remote associations");
            List<AssociationInfo> associationInfoList = mHwMicrophoneClient.getAssociations().get(
                    TIMEOUT_GET_ASSOCIATION, TimeUnit.MILLISECONDS);
            if (associationInfoList == null || associationInfoList.isEmpty()) {
                return null;
            }

            for (AssociationInfo info : associationInfoList) {
                if (info.getRemoteDeviceId().equals(deviceId)) {
                    mResourceManager.addAssociationInfo(info);
                    return info;
                }
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Log.e(TAG, "getAssociationInfo: ", e);
        }

        return null;
    }

    /**
     * Merges mic and speaker hardware, each list waiting up to 10 s, and returns null only when
     * both are empty. computeIfAbsent folds a device's mic and speaker into one entry, and the
     * result lists every device in the map, including earlier ones.
     */
    public List<DistAudioDeviceInfo> getRemoteDevices() {
        Log.d(TAG, "getRemoteDevices: ");
        List<HardwareInfo> remoteHardwareList = new ArrayList<>();
        inflateData(mHwMicrophoneClient.getRemoteHardwares(), remoteHardwareList);
        inflateData(mHwSpeakerClient.getRemoteHardwares(), remoteHardwareList);

        if (remoteHardwareList.isEmpty()) {
            Log.d(TAG, "getRemoteDevices: no remote devices found");
            return null;
        }

        for (HardwareInfo info : remoteHardwareList) {
            // Hardware the resource manager cannot serialize is skipped and adds no device entry.
            DistHardwareInfo distHwInfo = mResourceManager.serializeHardwareInfo(info);
            if (distHwInfo == null) {
                continue;
            }

            DistAudioDeviceInfo deviceInfo = mResourceManager.mDistAudioDeviceMap.computeIfAbsent(
                    info.getDeviceId(), k -> new DistAudioDeviceInfo.Builder()
                            .setDeviceId(info.getDeviceId())
                            .setDeviceName(DeviceUtils.getDeviceName(info, mContext))
                            .setDeviceType(info.getDeviceType())
                            .build());
            mResourceManager.addDistHardwareInfo(deviceInfo, distHwInfo);
        }

        List<DistAudioDeviceInfo> deviceInfoList = new ArrayList<>(mResourceManager.mDistAudioDeviceMap.values());
        Log.d(TAG, "getRemoteDevices: deviceInfoList size is " + deviceInfoList.size());
        return deviceInfoList;
    }

    /**
     * Any failure, including a 10 s timeout, is logged and leaves output unchanged, so one failing
     * client does not hide the other's results.
     */
    private void inflateData(Future<List<HardwareInfo>> future, List<HardwareInfo> output) {
        try {
            List<HardwareInfo> hardwareList = future.get(10, TimeUnit.SECONDS);
            if (hardwareList != null) {
                output.addAll(hardwareList);
            }
        } catch (Exception e) {
            Log.e(TAG, "get HardwareList fail");
            e.printStackTrace();
        }
    }

    public DistAudioRoute getCurDistAudioRoute() {
        if (curDistAudioRoute == null) {
            Log.w(TAG, "getCurDistAudioRoute: there is no active DistAudioRoute");
            return null;
        }

        return curDistAudioRoute;
    }

    /**
     * Static fan-out to every registered caller; a RemoteException from one caller is logged and
     * the rest still receive the event.
     */
    private static final DistAudioCallback mDistAudioCallback = new DistAudioCallback() {
        @Override
        public void onDistAudioDeviceAdded(DistAudioDeviceInfo addedDevice) {
            Log.i(TAG, "onDistAudioDeviceAdded " + addedDevice);
            mClientMap.forEach((tempCaller, distAudioClient) -> {
                try {
                    distAudioClient.mIDistAudioCallback.onDistAudioDeviceAdded(addedDevice);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onDistAudioDeviceRemoved(DistAudioDeviceInfo removedDevice) {
            Log.i(TAG, "onDistAudioDeviceRemoved" + removedDevice);
            mClientMap.forEach((tempCaller, distAudioClient) -> {
                try {
                    distAudioClient.mIDistAudioCallback.onDistAudioDeviceRemoved(removedDevice);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onConnectionStatus(DistAudioDeviceInfo device, int code, String msg) {

            mClientMap.forEach((tempCaller, distAudioClient) -> {
                try {
                    distAudioClient.mIDistAudioCallback.onConnectionStatus(device, code, msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            });

        }
    };

    /**
     * The DistAudioClient constructor links to binder death, so if linking throws nothing is
     * stored.
     */
    public void registerDistAudioCallback(String caller, IDistAudioCallback callback) throws RemoteException {
        DistAudioClient client = new DistAudioClient(caller, callback);
        mClientMap.put(caller, client);
    }

    public void unregisterDistAudioCallback(String caller) {
        mClientMap.remove(caller);
    }

    /**
     * Ties a caller's entry to its binder; when the caller's process dies the entry is removed by
     * caller name.
     */
    private class DistAudioClient implements IBinder.DeathRecipient {
        final String mCaller;
        final IDistAudioCallback mIDistAudioCallback;

        DistAudioClient(String caller, IDistAudioCallback callback) throws RemoteException {
            mCaller = caller;
            mIDistAudioCallback = callback;
            mIDistAudioCallback.asBinder().linkToDeath(this, 0);
        }

        @Override
        public void binderDied() {
            Log.e(TAG, "binderDied caller is " + mCaller);
            mIDistAudioCallback.asBinder().unlinkToDeath(this, 0);
            if (!TextUtils.isEmpty(mCaller)) {
                mClientMap.remove(mCaller);
            }
        }
    }

    /**
     * Server-role RPC handlers registered in the constructor; only openSpeaker and openMicrophone
     * act, and the other callbacks do nothing.
     */
    ServiceRpcInterfaceListener mListener = new ServiceRpcInterfaceListener() {


        @Override
        public void startSpeakerStream(String speakerId) {

        }

        @Override
        public void stopSpeakerStream(String speakerId) {

        }

        // Order matters: init MiCast, store the phone endpoint and key, and wait for init. Then
        // start this pad's server, wait for onStarted so its endpoint is published, connect the
        // client to the phone's server and open the pad speaker.
        @Override
        public boolean openSpeaker(String deviceId, int channels, int bitDepth, int sampleRate, boolean dynamicChange, String localIp, int port,String encryptKey) {
            Log.d(TAG, "===> distRpcServer openSpeaker deviceId: " + deviceId +
                    ", client Ip: " + localIp + ", client port:" + port);
            if(!miCastInited){
                //不接收重复启动
                initMiCast(isRemoteDevice(deviceId));
            }


            remoteIP = localIp;
            remotePort = port;
            // Unlike MSG_OPEN_MIC there is no null check, so the phone must always send a key with
            // this call.
            mResourceManager.setRemoteKey(AesEcbPkcs5Util.decryptBase64(encryptKey));
            if (!isMiPlayInit()) {
                Log.d(TAG, "openSpeaker: miPlay init failed");
                return false;
            }

            miCastClient.setRemoteDeviceId(deviceId);
            miCastServer.setRemoteDeviceId(deviceId);
            startMiCastServerIfNeeded();
            waitMiCastServerOnStarted();


            miCastClient.setServerIpAndPort(remoteIP, remotePort);
            miCastClient.start();//连接手机micastserver
            Log.d(TAG, "distRpcServer ready to open speaker");
            mDistPadAudioStream.openSpeaker();
            return true;
        }

        @Override
        public void closeSpeaker(String speakerId) {

        }

        // Prepares this pad's server for the phone: init MiCast if needed, then start and await
        // the server and open the pad mic; the endpoint reaches the phone through the parameters
        // set in onStarted.
        @Override
        public void openMicrophone(String deviceId,int channels,int bitDepth,int sampleRate,boolean dynamicChange) {
            Log.d(TAG, "===> distRpcServer open mic deviceId: " + deviceId + ", channels: " + channels + ", bit depth:"+bitDepth + ", sampleRate:"+sampleRate);
            if(!miCastInited){
                Log.d(TAG, "openMicrophone: init");
                //不接收重复启动
                initMiCast(isRemoteDevice(deviceId));
            }

            // When init fails the pad mic is not opened and the RPC returns without reporting the
            // failure.
            if (!isMiPlayInit()) {
                Log.d(TAG, "openMicrophone: miPlay init failed");
                return;
            }

            //设置device
            miCastClient.setRemoteDeviceId(deviceId);
            miCastServer.setRemoteDeviceId(deviceId);

            //启动微播放服务器
            startMiCastServerIfNeeded();
            waitMiCastServerOnStarted();
            mDistPadAudioStream.openMic();

        }

        @Override
        public void closeMicrophone(String micId) {

        }

        @Override
        public void startMicrophoneStream(String micId) {

        }

        @Override
        public void stopMicrophoneStream(String micId) {

        }

    };

}
