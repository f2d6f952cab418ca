package com.xiaomi.json.rpc;

/**
 * The context of rpc request.
 *
 */
public interface RpcContext {

    /**
     * Get request info.
     *
     * @return The RpcRequest.
     */
    RpcRequest getRequest();

    /**
     * Get response builder.
     *
     * @return The RpcResponse.
     */
    RpcResponse getResponse();

    /**
     * Attribute keys. KEY_CLIENT_ID and KEY_REMOTE_DEVICE_ID are read from the transport context
     * to key JsonRpcInvoker's proxy cache.
     */
    interface RpcRequest {
        String KEY_VERSION = "version";
        String KEY_REQUEST_ID = "request_id";
        String KEY_CLIENT_ID = "client_id";
        String KEY_CHANNEL = "channel";
        String KEY_METHOD = "method";
        String KEY_PARAMS = "params";
        String KEY_USER_DATA = "user_data";
        String KEY_REMOTE_DEVICE_ID = "device_id";

        /**
         * Get request attribute by key.
         *
         * @param key The key of attribute.
         * @param <R> The type of attribute.
         * @return The result of attribute.
         */
        <R> R getAttribute(String key);
    }

    /**
     * JsonRpcReceiver also uses this to answer unreadable messages with a -32700 Result.
     */
    interface RpcResponse {
        /**
         * Append response data
         *
         * @param result Response data.
         * @param <R>    The type of response data.
         */
        <R> void response(Result<R> result);
    }

    /**
     * The mutable object  that can get new attribute
     * from {@link #getAttribute(String)} or put new value
     * by {@link #setAttribute(String, Object)}.
     */
    interface Attribute {
        /**
         * Get the attribute by key.
         *
         * @param key the key of the attribute.
         * @param <V> The type of the attribute.
         * @return the value of the attribute.
         */
        <V> V getAttribute(String key);

        /**
         * Set new attribute.
         *
         * @param key   The key of the attribute.
         * @param value The value of the attribute.
         * @param <V>   The type of the value.
         */
        <V> void setAttribute(String key, V value);
    }

    /**
     * JsonRpcInvoker passes this holder to the executor it creates, so the holder must be set
     * before the first service object is sent as an argument.
     */
    interface RpcContextHolder {
        void put(RpcContext rpcContext);

        void remove(RpcContext rpcContext);
    }
}
