/*
 * Marks failures raised on the calling side, as opposed to error replies from the remote end.
 */
package com.xiaomi.json.rpc.common;

/**
 * A call failed on the calling side: released invoker, main thread, send failure or timeout.
 */
public class JsonRpcClientException extends JsonRpcException {

    public JsonRpcClientException(String message) {
        super(message);
    }

    public JsonRpcClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
