/*
 * Defines the byte-level channel that the RPC layer sends and receives over, with client and
 * server variants opened through Factory. Data arrives by callback: receive registers a
 * TransportReceiver that gets each payload with a TransportContext, and send(data, context) writes
 * bytes along with such a context. Clients connect and disconnect with a listener, while servers
 * set up and close with their own listener and can register a DeathRecipient. Failures surface as
 * the checked TransportException.
 */
package com.xiaomi.json.rpc;

import android.content.Context;

public interface RpcTransport {

    /**
     * Opens transports for a service: a client also takes the id of the device to reach, while a
     * server takes only the service it publishes.
     */
    interface Factory {
        RpcClientTransport newClient(String deviceId,
                                     RpcCore.ServiceName serviceName,
                                     Context context,
                                     RpcOptions rpcOptions);

        RpcServerTransport newServer(RpcCore.ServiceName serviceName,
                                     Context context,
                                     RpcOptions rpcOptions);
    }

    /**
     * Holds per-exchange attributes looked up by the KEY_ constants; the caller chooses the result
     * type of getAttribute, and it is not checked here.
     */
    @SuppressWarnings("unused")
    interface TransportContext {
        String KEY_CHANNEL = "channel";
        String KEY_TRANSPORT = "transport";
        String KEY_REMOTE_DEVICE_ID = "device_id";
        String KEY_CLIENT_ID = "client_id";
        String KEY_USER_DATA = "user_data";
        String KEY_VERSION = "version";
        <T> T getAttribute(String key);
    }

    @FunctionalInterface
    interface TransportReceiver {
        void onReceiveData(byte[] data, TransportContext context);
    }

    class TransportException extends Exception {
        public TransportException(String reason) {
            // Delegates to the two-argument constructor with a null cause.
            this(reason, null);
        }

        public TransportException(String reason, Throwable e) {
            super(reason, e);
        }
    }

    /**
     * 1. read data from peer<br>
     * 2. call the callback {@link TransportReceiver#onReceiveData(byte[], TransportContext)} for received data<br>
     * @param receiver Getting data from peer, sending back to the caller using this callback
     */
    void receive(TransportReceiver receiver);

    /**
     * Writes the specified byte array to the transport.
     *
     * @param data bytes to be sent
     * @throws TransportException transport error
     */
    void send(byte[] data) throws TransportException;

    /**
     * write the specified byte array to peer with given transport context<br>
     *
     * @param data to be sent
     * @param context transport context
     * @throws TransportException transport error
     */
    void send(byte[] data, TransportContext context) throws TransportException;

    interface RpcServerTransport extends RpcTransport {

        interface ConnectionListener {
            void onConnected(String clientId, String deviceId);
            void onDisconnected(String clientId, String deviceId);
            /**
             * The default does nothing, so a server listener only has to handle connect and
             * disconnect.
             */
            default void onConnectFailed(String clientId, String deviceId, int errorCode) { }
        }

        void setupServer(ConnectionListener listener) throws TransportException;

        void closeServer() throws TransportException;

        interface DeathRecipient {
            void serverDied();
        }

        void registerDeathRecipient(DeathRecipient recipient) throws TransportException;

        void unregisterDeathRecipient(DeathRecipient recipient);
    }

    interface RpcClientTransport extends RpcTransport {
        interface ConnectionListener {
            void onConnected(TransportContext context);
            void onDisconnected();
            void onConnectFailed(int code, String reason);
        }

        /**
         * The listener gets the connection's TransportContext on success, or an error code and
         * reason on failure.
         */
        void connect(ConnectionListener listener) throws TransportException;

        void disconnect() throws TransportException;
    }

    boolean isClosed();
}
