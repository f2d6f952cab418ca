/*
 * Adapts the channel service behind ContinuityChannelManager to the RPC transport interfaces: a
 * client side that opens one channel to a given device and a server side that accepts many
 * channels under a service name. The factories build each transport from RpcOptions, and the
 * constructors instantiate the helper classes named in the annotation options. While a channel is
 * being confirmed, each side passes a small JSON record holding a service version and user data.
 * That record ends up in a LyraRpcTransportContext, which is handed to the connection listener and
 * the receiver. Outgoing bytes go through one shared static send that tags each packet with medium
 * extras, and incoming packets go to the receiver set through receive(). Closing flips an
 * AtomicBoolean once, and channel callbacks check it to ignore late events.
 */
package com.xiaomi.json.rpc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.ContinuityChannelManager;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.ServerChannelOptionsV2;
import com.xiaomi.continuity.universal.ErrorCodeInfoManager;
import com.xiaomi.json.rpc.common.JsonRpcCoreUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implement RpcTransport by using Lyra Core Transport
 */
public final class LyraRpcTransport {
    private static final String TAG = "LyraRpcTransport";
    /**
     * Bundle keys that send() puts into each outgoing packet's extras; the GATT flag is only ever
     * put as true, and the RFCOMM value is put only when it is positive.
     */
    private static final String EXTRA_GATT_ENABLE = "com.xiaomi.continuity.bluetooth.EXTRA_GATT_ENABLE";
    private static final String EXTRA_RFCOMM_CLASS_TYPE = "com.xiaomi.continuity.bluetooth.EXTRA_RFCOMM_CLASS_TYPE";

    /**
     * Holds only static factories and helpers, so it is never instantiated.
     */
    private LyraRpcTransport() {
    }

    /**
     * Builds a client transport bound to one device; the package and service names come from
     * serviceName, though the constructor may replace the package through the
     * ClientPackageOverwrite from the annotation options.
     */
    public static RpcTransport.RpcClientTransport newClient(String deviceId, RpcCore.ServiceName serviceName, Context context, RpcOptions options) {
        return new LyraRpcClientTransport(context, deviceId, serviceName.getPackageName(), serviceName.getName(), options);
    }

    /**
     * Builds a server transport; the server constructor falls back to the context's own package
     * rather than this package name when no overwrite is returned.
     */
    public static RpcTransport.RpcServerTransport newServer(RpcCore.ServiceName serviceName, Context context, RpcOptions options) {
        return new LyraRpcServerTransport(context, serviceName.getPackageName(), serviceName.getName(), options);
    }

    /**
     * Writes one packet for both client and server, and all three arguments must be non-null, so a
     * client sending before onChannelCreateSuccess has set mChannel gets a NullPointerException
     * "channel is null". For example, BLE half-open off and bt channel 3 give extras holding only
     * the RFCOMM key with 3; with bt channel 0 an empty Bundle is still attached.
     */
    private static void send(byte[] data, Channel channel, RpcOptions.MediumConfig mediumConfig) {
        Objects.requireNonNull(data);
        Objects.requireNonNull(channel, "channel is null");
        Objects.requireNonNull(mediumConfig);
        Packet packet = Packet.fromBytes(data);
        Bundle ext = new Bundle();
        if (mediumConfig.isEnableBleHalfOpen()) {
            ext.putBoolean(EXTRA_GATT_ENABLE, true);
        }
        if (mediumConfig.getBtChannel() > 0) {
            ext.putInt(EXTRA_RFCOMM_CLASS_TYPE, mediumConfig.getBtChannel());
        }
        packet.putExtras(ext);
        // The progress callback ignores every update, and Runnable::run as executor runs it on
        // whichever thread reports progress, so the outcome of the send is not observed here.
        channel.send(packet, (pkt, progress) -> {
        }, Runnable::run);
    }

    /**
     * Logs the failing step with its code and returns the readable reason, which callers put into
     * the TransportException they throw.
     */
    private static String logError(Context context, String tagName, int errorCode) {
        String errorReason = getErrorDetail(context, errorCode);
        Log.e(TAG, String.format("%s, code:%s, reason:%s", tagName, errorCode, errorReason));
        return errorReason;
    }

    /**
     * Same as above, with the channel ID added to the log line.
     */
    private static String logError(Context context, String tagName, int channelId, int errorCode) {
        String errorReason = getErrorDetail(context, errorCode);
        Log.e(TAG, String.format("%s, channel id:%s, code:%s, reason:%s", tagName, channelId, errorCode, errorReason));
        return errorReason;
    }

    /**
     * Any exception from the lookup is logged and swallowed, leaving "unknown" as the reason, so a
     * failed lookup does not hide the original error code.
     */
    private static String getErrorDetail(Context context, int errorCode) {
        String errorReason = "unknown";
        try {
            errorReason = ErrorCodeInfoManager.getErrMsg(context, errorCode);
        } catch (Exception e) { //NOSONAR
            Log.e(TAG, e.getMessage(), e);
        }
        return errorReason;
    }

    /**
     * Fetched on every use instead of cached in a field.
     */
    private static ContinuityChannelManager getChannelManager(Context context) {
        return ContinuityChannelManager.getInstance(context);
    }

    /**
     * Both send overloads reject with "not support" unless a subclass overrides them, and the
     * receiver from receive() is kept in a volatile field that callbacks copy into a local before
     * use.
     */
    private abstract static class AbstractRpcTransport implements RpcTransport {
        protected final Context mContext;
        protected final RpcOptions mOptions;
        protected volatile TransportReceiver mReceiver;

        AbstractRpcTransport(Context context, RpcOptions options) {
            mContext = context;
            mOptions = options;
        }

        @Override
        public void send(byte[] data) throws TransportException {
            throw new TransportException("not support");
        }

        @Override
        public void send(byte[] data, TransportContext context) throws TransportException {
            throw new TransportException("not support");
        }

        /**
         * Replaces any earlier receiver; packets that arrive before this is called are dropped,
         * with a warning on the client and silently on the server.
         */
        @Override
        public final void receive(TransportReceiver receiver) {
            Objects.requireNonNull(receiver);
            mReceiver = receiver;
        }

        /**
         * Requires the "service_version" option; if it is missing, a NullPointerException surfaces
         * from connect() on the client and from onChannelConfirmV2 on the server.
         */
        RpcOptions.ServiceVersion getServiceVersion() {
            return (RpcOptions.ServiceVersion) mOptions.getOption("service_version").orElseThrow(NullPointerException::new);
        }
    }

    /**
     * JSON record that the client attaches to its create request and that the server returns,
     * holding only its version, when it confirms; either field may be null.
     */
    private static final class TransportExtraData {
        private String serviceVersion;
        private String userData;

        /**
         * Never returns null: null or empty input, JSON that fails to parse, or a parse that
         * yields null all give an instance with null fields.
         */
        public static TransportExtraData parse(String jsonString) {
            if (jsonString == null || jsonString.isEmpty()) {
                Log.w(TAG, "parse TransportExtraData failed, jsonStr is null");
                return new TransportExtraData();
            }
            TransportExtraData data = null;
            try {
                data = JsonRpcCoreUtils.createGson().fromJson(jsonString, TransportExtraData.class);
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse TransportExtraData: " + e.getMessage(), e);
            }
            return data == null ? new TransportExtraData() : data;
        }

        public String toJson() {
            return JsonRpcCoreUtils.createGson().toJson(this);
        }
    }

    /**
     * Per-channel view handed to listeners and receivers; the extra data is the peer's record
     * captured during confirmation.
     */
    private static class LyraRpcTransportContext implements RpcTransport.TransportContext {
        private final Channel mChannel;
        private final RpcTransport mTransport;
        private final TransportExtraData mExtraData;

        LyraRpcTransportContext(Channel mChannel, RpcTransport mTransport, TransportExtraData mExtraData) {
            this.mChannel = mChannel;
            Objects.requireNonNull(this.mChannel);
            this.mTransport = mTransport;
            Objects.requireNonNull(this.mTransport);
            this.mExtraData = mExtraData;
            Objects.requireNonNull(this.mExtraData);
        }

        @Override
        public <T> T getAttribute(String attr) {
            Objects.requireNonNull(attr);
            Object ret = null;
            switch (attr) {
                case "device_id":
                    ret = mChannel.getDeviceId();
                    break;
                case "client_id":
                    ret = String.valueOf(mChannel.getChannelId());
                    break;
                case "channel":
                    ret = mChannel;
                    break;
                case "transport":
                    ret = mTransport;
                    break;
                case "version":
                    ret = mExtraData.serviceVersion;
                    break;
                case "user_data":
                    ret = mExtraData.userData;
            }
            return (T) ret;
        }
    }

    /**
     * connect() asks for one channel, the channel arrives later in RpcClientChannelListener, and
     * disconnect() closes the transport for good.
     */
    private static class LyraRpcClientTransport extends AbstractRpcTransport implements RpcTransport.RpcClientTransport {
        private static final String TAG = "LyraRpcClientTransport";
        private final String mDeviceId;
        private final RpcOptions.ClientOptions mAnnotationOptions;
        private final RpcOptions.MediumConfig mMediumConfig;
        private final RpcOptions.TrustedConfirmation mConfirmation;
        private final ServiceName mServiceName;
        private final RpcOptions.ClientExtras<?> mClientExtras;
        private ChannelListener mChannelListener;

        /**
         * Null until onChannelCreateSuccess; volatile because it is written from the channel
         * callback and read by send() and disconnect().
         */
        private volatile Channel mChannel;
        /**
         * Set once and never reset, so a closed client cannot connect again; the callbacks check
         * it first.
         */
        private final AtomicBoolean mClosed = new AtomicBoolean(false);

        /**
         * Each helper class named in ClientOptions is created reflectively through its no-arg
         * constructor, and any failure, including a failed cast, is rethrown as RuntimeException.
         * The device ID goes to the package overwrite and the extras supplier, so both can differ
         * per target device.
         */
        LyraRpcClientTransport(Context context, String deviceId, String packageName, String serviceName, RpcOptions options) {
            super(Objects.requireNonNull(context), Objects.requireNonNull(options));
            Objects.requireNonNull(packageName);
            Objects.requireNonNull(serviceName);
            mDeviceId = deviceId;
            Objects.requireNonNull(mDeviceId);
            mAnnotationOptions = (RpcOptions.ClientOptions) mOptions.getOption("annotation_options").orElseThrow(NullPointerException::new);
            try {
                mMediumConfig = ((RpcOptions.MediumConfiguration) mAnnotationOptions.mediumConfiguration().newInstance()).getMediumConfig();
                mConfirmation = mAnnotationOptions.trustedConfirm().newInstance();
                String overwrittenPackageName = ((RpcOptions.ClientPackageOverwrite) mAnnotationOptions.packageOverwrite().newInstance()).overwritePackage(mDeviceId, context);
                // A null overwrite keeps the caller's package name.
                mServiceName = new ServiceName(overwrittenPackageName == null ? packageName : overwrittenPackageName, serviceName);
                mClientExtras = ((RpcOptions.ClientExtrasSupplier) mAnnotationOptions.extrasSupplier().newInstance()).getExtras(context, deviceId);
            } catch (Exception e) {
                throw new RuntimeException("failed to parse options.", e);
            }
        }

        @Override
        public void connect(ConnectionListener connectionListener) throws TransportException {
            Objects.requireNonNull(connectionListener);
            Log.d(TAG, "connect(),channel close: " + mClosed.get());
            if (isClosed()) {
                throw new TransportException("Json Rpc client transport channel is released");
            }
            // Runtime options win over the annotation defaults, e.g. a "connection_trust_level"
            // entry overrides trustLevel() from ClientOptions.
            RpcOptions.TrustLevel level = (RpcOptions.TrustLevel) mOptions.getOption("connection_trust_level").orElse(mAnnotationOptions.trustLevel());
            RpcOptions.ConnectionMediumType connectionMediumType = (RpcOptions.ConnectionMediumType) mOptions.getOption("connection_medium_type").orElse(mAnnotationOptions.connectionMediaType());
            ClientChannelOptionsV2 channelConfig = new ClientChannelOptionsV2();
            channelConfig.setTrustLevel(level.getLevel());
            channelConfig.setConnectMediumType(connectionMediumType.getType());
            channelConfig.setTimeout((int) mAnnotationOptions.connectionTimeout());
            // Carries this side's version and user data as TransportExtraData JSON, the same shape
            // the server's onChannelConfirmV2 parses.
            TransportExtraData extraData = new TransportExtraData();
            extraData.serviceVersion = getServiceVersion().version();
            if (mClientExtras != null) {
                extraData.userData = mClientExtras.getUserData();
                // The cast requires the supplier's getExtras() to return a Bundle.
                channelConfig.setOptionalValues((Bundle) mClientExtras.getExtras());
            }
            channelConfig.setUserData(extraData.toJson());
            Log.d(TAG, "createChannel()");
            // Each connect() call gets a fresh listener, so every attempt has its own server extra
            // data and transport context.
            mChannelListener = new RpcClientChannelListener(connectionListener);
            ContinuityChannelManager lyraManager = getChannelManager(mContext);
            int ret = lyraManager.createChannelV2(mDeviceId, mServiceName, channelConfig, mChannelListener, Runnable::run);
            // Only a negative result is treated as failure here, while the other manager calls in
            // this file treat any non-zero result as failure.
            if (ret < 0) {
                String errMsg = logError(mContext, "createChannel()", ret);
                throw new TransportException(String.format("create client transport failed code:%s reason:%s", ret, errMsg));
            }
        }

        @Override
        public void disconnect() throws TransportException {
            Log.d(TAG, "disconnect()");
            Channel ch = mChannel;
            if (mClosed.compareAndSet(false, true) && ch != null) {
                Log.d(TAG, "destroyChannel()");
                mChannelListener = null;
                ContinuityChannelManager lyraManager = getChannelManager(mContext);
                int ret = lyraManager.destroyChannel(ch.getChannelId());
                // The transport stays closed even if destroyChannel fails.
                if (ret != 0) {
                    String errMsg = logError(mContext, "destroyChannel()", ch.getChannelId(), ret);
                    throw new TransportException(String.format("destroy server transport failed code:%s reason:%s", ret, errMsg));
                }
            }
        }

        @Override
        public void send(byte[] data) throws TransportException {
            Objects.requireNonNull(data);
            if (isClosed()) {
                throw new TransportException("Json Rpc client transport channel is released");
            }
            LyraRpcTransport.send(data, mChannel, mMediumConfig);
        }

        @Override
        public boolean isClosed() {
            return mClosed.get();
        }

        @Override
        public void send(byte[] data, TransportContext context) throws TransportException {
            // A client owns a single channel, so the context is ignored.
            send(data);
        }

        /**
         * Receives the lifecycle of one connect() attempt; once the transport is closed each
         * callback returns early, though failures and releases are still logged.
         */
        private class RpcClientChannelListener implements ChannelListener {
            static final int ERROR_CODE_LOCAL_REJECT = 15016;
            static final int ERROR_CODE_LOCAL_CONFIRM_TIMEOUT = 15034;
            static final int ERROR_CODE_REMOTE_CONFIRM_TIMEOUT = 15033;
            final RpcClientTransport.ConnectionListener mConnectionListener;
            /**
             * Set on create success and read for every received packet; until then incoming data
             * is dropped.
             */
            LyraRpcTransportContext mTransportContext;
            /**
             * Starts empty so a context can still be built if no confirmation callback ran.
             */
            TransportExtraData mServerExtraData;

            RpcClientChannelListener(RpcClientTransport.ConnectionListener mConnectionListener) {
                this.mConnectionListener = mConnectionListener;
                mServerExtraData = new TransportExtraData();
            }

            @Override
            public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
            }

            @Override
            public void onChannelConfirmV2(String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfo) {
                Log.i(TAG, String.format("%s, channel id:%s", "onChannelConfirmV2()", channelId));
                if (isClosed()) {
                    return;
                }
                String userData = confirmInfo.getUserData();
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "user data:" + userData);
                }
                mServerExtraData = TransportExtraData.parse(userData);
                // The TrustedConfirmation decides asynchronously, and its callback checks
                // isClosed() again, so a transport closed while the decision was pending sends 1
                // instead of the decision.
                mConfirmation.confirm(mContext, deviceId, serviceName, confirmInfo.toConfirmInfo(),
                        (accept) -> getChannelManager(mContext).confirmChannel(channelId, isClosed() ? 1 : accept));
            }

            @Override
            public void onChannelCreateSuccess(Channel channel) {
                Log.i(TAG, String.format("%s, channel id:%s", "onChannelCreateSuccess()", channel.getChannelId()));
                // A channel that completes after disconnect() is torn down at once instead of
                // being published, since disconnect() had no channel to destroy at the time.
                if (isClosed()) {
                    ContinuityChannelManager lyraManager = getChannelManager(mContext);
                    lyraManager.destroyChannel(channel.getChannelId());
                } else {
                    mChannel = channel;
                    mTransportContext = new LyraRpcTransportContext(channel, LyraRpcClientTransport.this, mServerExtraData);
                    mConnectionListener.onConnected(mTransportContext);
                }
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
                String errMsg = logError(mContext, "onChannelCreateFailed()", channelId, errorCode);
                // A closed transport no longer reports failures to the listener.
                if (isClosed()) {
                    return;
                }
                // these failures close the transport before the listener is notified
                if (errorCode == 1 ||
                        errorCode == ERROR_CODE_LOCAL_REJECT ||
                        errorCode == ERROR_CODE_LOCAL_CONFIRM_TIMEOUT ||
                        errorCode == ERROR_CODE_REMOTE_CONFIRM_TIMEOUT) {
                    try {
                        disconnect();
                    } catch (TransportException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                // Codes outside the list above leave the transport open, so connect() can be
                // called again after the failure is reported.
                mConnectionListener.onConnectFailed(errorCode, errMsg);
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                Log.i(TAG, String.format("%s, channel id:%s", "onChannelReceive()", channel.getChannelId()));
                if (isClosed()) {
                    Log.w(TAG, "onChannelReceive(), channel is closed");
                    return;
                }
                TransportReceiver receiver = mReceiver;
                // Both are needed: the receiver from receive() and the context from
                // onChannelCreateSuccess.
                if (receiver != null && mTransportContext != null) {
                    receiver.onReceiveData(packet.asBytes(), mTransportContext);
                } else {
                    Log.w(TAG, "error, receiver is null? " + (receiver == null));
                    Log.w(TAG, "error, mTransportContext is null? " + (mTransportContext == null));
                }
            }

            @Override
            public void onChannelRelease(Channel channel, int errorCode) {
                logError(mContext, "onChannelRelease()", channel.getChannelId(), errorCode);
                // A release after disconnect() is not reported; only releases while the transport
                // is open reach onDisconnected. This path does not mark the transport closed, so
                // connect() may be called again.
                if (isClosed()) {
                    return;
                }
                mConnectionListener.onDisconnected();
            }
        }
    }

    /**
     * setupServer() registers a listener under the service name, and each accepted channel gets an
     * entry in mChannelMaps keyed by channel ID. The service death callback sets mDead and
     * notifies the stored DeathRecipient, if any.
     */
    private static class LyraRpcServerTransport extends AbstractRpcTransport implements RpcTransport.RpcServerTransport {
        private static final String TAG = "LyraRpcServerTransport";
        private final RpcOptions.ServerOptions mAnnotationOptions;
        private final RpcOptions.MediumConfig mMediumConfig;
        /**
         * Holds only live channels, added on create success and removed on release; send() uses it
         * to refuse released channels.
         */
        private final Map<Integer, LyraRpcTransportContext> mChannelMaps;
        private final RpcOptions.TrustedConfirmation mConfirmation;
        private final ServiceName mServiceName;
        private final RpcOptions.ServerExtras<?> mServerExtras;
        private final AtomicBoolean mClosed = new AtomicBoolean(false);
        private ChannelListener mChannelListener;
        /**
         * Stays true once the death callback has run, so later registerDeathRecipient calls are
         * answered at once.
         */
        private volatile boolean mDead = false;
        private DeathRecipient mDeathRecipient;

        /**
         * As on the client, helper classes come from ServerOptions; here the package falls back to
         * the context's own package when the overwrite returns null, and the packageName argument
         * is only null-checked.
         */
        LyraRpcServerTransport(Context context, String packageName, String serviceName, RpcOptions options) {
            super(Objects.requireNonNull(context), Objects.requireNonNull(options));
            Objects.requireNonNull(packageName);
            Objects.requireNonNull(serviceName);
            mAnnotationOptions = (RpcOptions.ServerOptions) mOptions.getOption("annotation_options").orElseThrow(NullPointerException::new);
            mChannelMaps = Collections.synchronizedMap(new HashMap<>());
            try {
                mMediumConfig = ((RpcOptions.MediumConfiguration) mAnnotationOptions.mediumConfiguration().newInstance()).getMediumConfig();
                mConfirmation = mAnnotationOptions.trustedConfirm().newInstance();
                String overwrittenPackageName = ((RpcOptions.ServerPackageOverwrite) mAnnotationOptions.packageOverwrite().newInstance()).overwritePackage(context);
                mServiceName = new ServiceName(overwrittenPackageName == null ? context.getPackageName() : overwrittenPackageName, serviceName);
                mServerExtras = ((RpcOptions.ServerExtrasSupplier) mAnnotationOptions.extrasSupplier().newInstance()).getExtras(context);
            } catch (Exception e) {
                throw new RuntimeException("failed to parse options.", e);
            }
        }

        @Override
        public void setupServer(ConnectionListener connectionListener) throws TransportException {
            Log.d(TAG, "setupServer()");
            if (isClosed()) {
                throw new TransportException("Json Rpc server transport channel is released");
            }
            RpcOptions.TrustLevel level = (RpcOptions.TrustLevel) mOptions.getOption("connection_trust_level").orElse(mAnnotationOptions.trustLevel());
            // Unlike the client, no medium type or timeout is set; besides the optional extras,
            // the trust level is the only setting.
            ServerChannelOptionsV2 channelConfig = new ServerChannelOptionsV2(level.getLevel());

            if (mServerExtras != null) {
                channelConfig.setOptionalValues((Bundle) mServerExtras.getExtras());
            }
            mChannelListener = new RpcServerChannelListener(connectionListener);
            Log.d(TAG, "registerChannelListener()");
            ContinuityChannelManager lyraManager = getChannelManager(mContext);
            // The death callback is registered only after the listener registration succeeds, so a
            // failed setup leaves no callback behind.
            int ret = lyraManager.registerChannelListener(mServiceName, channelConfig, mChannelListener, Runnable::run);
            if (ret != 0) {
                String errMsg = logError(mContext, "registerChannelListener()", ret);
                throw new TransportException(String.format("setup server transport failed code:%s reason:%s", ret, errMsg));
            }
            lyraManager.registerDeathCallback(mLyraDeathRecipient);
        }

        @Override
        public void closeServer() throws TransportException {
            Log.d(TAG, "closeServer()");
            if (mClosed.compareAndSet(false, true)) {
                Log.d(TAG, "unregisterChannelListener()");
                mChannelListener = null;
                ContinuityChannelManager lyraManager = getChannelManager(mContext);
                lyraManager.unregisterDeathCallback(mLyraDeathRecipient);
                int ret = lyraManager.unregisterChannelListener(mServiceName);
                if (ret != 0) {
                    String errMsg = logError(mContext, "unregisterChannelListener()", ret);
                    throw new TransportException(String.format("close server transport failed code:%s reason:%s", ret, errMsg));
                }
            }
        }

        @Override
        public void registerDeathRecipient(DeathRecipient recipient) throws TransportException {
            if (mDeathRecipient != null) {
                throw new TransportException("death recipient has already exists");
            }
            if (mDead) {
                recipient.serverDied();
            } else {
                mDeathRecipient = recipient;
            }
        }

        @Override
        public void unregisterDeathRecipient(DeathRecipient recipient) {
            mDeathRecipient = null;
        }

        @Override
        public void send(byte[] data, TransportContext context) throws TransportException {
            Objects.requireNonNull(data);
            Objects.requireNonNull(context);
            if (isClosed()) {
                throw new TransportException("Json Rpc server transport not setup or closed");
            }
            Channel channel = context.getAttribute("channel");
            if (mChannelMaps.containsKey(channel.getChannelId())) {
                LyraRpcTransport.send(data, channel, mMediumConfig);
            } else {
                Log.e(TAG, String.format("context channel has released, channel id: %s", channel.getChannelId()));
                throw new TransportException("Json Rpc client transport has released");
            }
        }

        @Override
        public boolean isClosed() {
            return mClosed.get();
        }

        private class RpcServerChannelListener implements ChannelListener {
            final ConnectionListener mConnectionListener;
            /**
             * Keeps each client's parsed record from confirmation until its channel fails or is
             * released.
             */
            final Map<Integer, TransportExtraData> mClientExtrasMap;

            private RpcServerChannelListener(ConnectionListener connectionListener) {
                mConnectionListener = connectionListener;
                Objects.requireNonNull(mConnectionListener);
                mClientExtrasMap = Collections.synchronizedMap(new HashMap<>());
            }

            @Override
            public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {

            }

            @Override
            public void onChannelConfirmV2(String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfo) {
                Log.i(TAG, String.format("%s, channel id:%s", "onChannelConfirmV2()", channelId));
                String userData = confirmInfo.getUserData();
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "user data:" + userData);
                }
                // Stored before the decision is asked for, so onChannelCreateSuccess can attach
                // the client's version and user data to the new context.
                mClientExtrasMap.put(channelId, TransportExtraData.parse(userData));
                // The server's reply carries only its service version; userData stays null.
                TransportExtraData extraData = new TransportExtraData();
                extraData.serviceVersion = getServiceVersion().version();
                // As on the client, a transport closed while the decision was pending sends 1, and
                // the reply JSON travels with the confirmation.
                mConfirmation.confirm(mContext, deviceId, serviceName, confirmInfo.toConfirmInfo(),
                        (accept) -> getChannelManager(mContext).confirmChannelV2(channelId,
                                isClosed() ? 1 : accept,
                                extraData.toJson()));
            }

            @Override
            public void onChannelCreateSuccess(Channel channel) {
                Log.i(TAG, String.format("%s, channel id:%s", "onChannelCreateSuccess()", channel.getChannelId()));
                TransportExtraData clientExtra = mClientExtrasMap.get(channel.getChannelId());
                // A channel with no stored record gets an empty one instead of null, which the
                // context constructor would reject.
                LyraRpcTransportContext context = new LyraRpcTransportContext(channel, LyraRpcServerTransport.this, clientExtra == null ? new TransportExtraData() : clientExtra);
                mChannelMaps.put(channel.getChannelId(), context);
                // The channel ID is passed as a string, the same value the context reports as
                // "client_id".
                mConnectionListener.onConnected(String.valueOf(channel.getChannelId()), channel.getDeviceId());
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
                logError(mContext, "onChannelCreateFailed()", channelId, errorCode);
                mClientExtrasMap.remove(channelId);
                mConnectionListener.onConnectFailed(String.valueOf(channelId), deviceId, errorCode);
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                Log.i(TAG, String.format("%s, channel id:%s", "onChannelReceive()", channel.getChannelId()));
                TransportReceiver receiver = mReceiver;
                if (receiver != null) {
                    // For a channel not in mChannelMaps, the receiver is called with a null
                    // context.
                    receiver.onReceiveData(packet.asBytes(), mChannelMaps.get(channel.getChannelId()));
                }
            }

            @Override
            public void onChannelRelease(Channel channel, int errorCode) {
                logError(mContext, "onChannelRelease()", channel.getChannelId(), errorCode);
                // Both maps drop the channel before the listener is told, so a send() made from
                // onDisconnected is already refused.
                mClientExtrasMap.remove(channel.getChannelId());
                mChannelMaps.remove(channel.getChannelId());
                mConnectionListener.onDisconnected(String.valueOf(channel.getChannelId()), channel.getDeviceId());
            }
        }

        /**
         * Kept in a field so the same instance is passed to registerDeathCallback and
         * unregisterDeathCallback; mDead is set before the stored recipient is read and notified.
         */
        private final Runnable mLyraDeathRecipient = () -> {
            Log.e(TAG, "transport runtime died");
            mDead = true;
            DeathRecipient recipient = mDeathRecipient;
            if (recipient != null) {
                recipient.serverDied();
            }
        };
    }
}
