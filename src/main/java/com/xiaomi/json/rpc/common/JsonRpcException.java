/*
 * Unchecked root of the library's exceptions, so one catch handles both client and remote
 * failures.
 */
package com.xiaomi.json.rpc.common;

/**
 * Base error of the JSON-RPC library. Unchecked, so proxy calls and the manager's entry points can
 * throw it without declaring it.
 */
public class JsonRpcException extends RuntimeException {

    public JsonRpcException(String message) {
        super(message);
    }

    public JsonRpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
