/*
 * Throws JSON-RPC 2.0 errors for a bad request, an unknown method and invalid parameters, each
 * with null data.
 */
package com.xiaomi.json.rpc.common;

/**
 * The JSON-RPC 2.0 error codes raised while reading a request. Each method always throws.
 */
public final class JsonRpcErrorCodes {

    private JsonRpcErrorCodes() {
    }

    /**
     * Declared void although it never returns, so a caller needing a value still needs its own
     * return or throw after it.
     */
    public static void throw_32600() {
        throw new JsonRpcRemoteException(-32600, "The JSON sent is not a valid Request object", null);
    }

    public static void throw_32601() {
        throw new JsonRpcRemoteException(-32601, "The method does not exist / is not available", null);
    }

    public static void throw_32602() {
        throw new JsonRpcRemoteException(-32602, "Invalid method parameter(s)", null);
    }
}
