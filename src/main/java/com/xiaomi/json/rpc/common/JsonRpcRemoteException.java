/*
 * Carries an error code, message and optional data string. The exception message is code, colon
 * and message, e.g. "-32601: The method does not exist / is not available".
 */
package com.xiaomi.json.rpc.common;

/**
 * A JSON-RPC error object: thrown by a handler to answer with its own code, and rebuilt on the
 * calling side from an error reply.
 */
public class JsonRpcRemoteException extends JsonRpcException {
    /**
     * Boxed, but always set from an int in the constructor, so never null.
     */
    private final Integer mCode;
    private final String mMsg;
    private final String mData;

    public JsonRpcRemoteException(int code, String msg, String data) {
        super(code + ": " + msg);
        mCode = code;
        mMsg = msg;
        mData = data;
    }

    public Integer getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getData() {
        return mData;
    }
}
