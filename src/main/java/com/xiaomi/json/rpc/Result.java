/*
 * Carries an RPC outcome: a code, where 0 (SUCCESS) means success, plus an optional message and
 * data; the invoker and receiver build failures with codes such as -32603 and -32700.
 */
package com.xiaomi.json.rpc;

public final class Result<T> {

    public static final int SUCCESS = 0;

    private final int mCode;
    private final String mMessage;
    private final T mData;

    public Result(T data) {
        mCode = SUCCESS;
        mMessage = null;
        mData = data;
    }

    public Result(int code, String message) {
        mCode = code;
        mMessage = message;
        mData = null;
    }

    public Result(int code, String message, T data) {
        mCode = code;
        mMessage = message;
        mData = data;
    }

    /**
     * Only the code is checked, so a result built with the three-argument constructor and code 0
     * also counts as success.
     */
    public boolean isSuccess() {
        return mCode == SUCCESS;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public T getData() {
        return mData;
    }
}
