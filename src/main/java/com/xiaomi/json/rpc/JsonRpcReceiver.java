/*
 * Decodes each incoming transport message and routes it. A message with a non-null method goes to
 * the request receiver, one with a result or error goes to the response receiver, and anything
 * else, including text that is not a JSON object, is answered with a -32700 error. Receivers are
 * fetched through suppliers when each message arrives, and the context factory is looked up
 * through RpcFactory on first use.
 */
package com.xiaomi.json.rpc;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xiaomi.json.rpc.common.JsonRpcException;

import java.io.StringReader;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * 这个类是JsonRpc 接收
 */
public final class JsonRpcReceiver implements RpcTransport.TransportReceiver {

    private static final String TAG = "JsonRpcReceiver";

    private final Gson mGson;

    /**
     * Volatile because the suppliers are set after construction and read on whichever thread
     * delivers data.
     */
    private volatile Supplier<JsonRpcReceiver.DataReceiver> mRequestDataReceiverSupplier;
    private volatile Supplier<JsonRpcReceiver.DataReceiver> mResponseDataReceiverSupplier;
    private volatile RpcCore.RpcContextFactory mContextFactory;

    JsonRpcReceiver(Gson gson) {
        mGson = gson;
        Objects.requireNonNull(mGson);
    }

    // setters

    void setRequestDataReceiverSupplier(Supplier<JsonRpcReceiver.DataReceiver> dataReceiverSupplier) {
        mRequestDataReceiverSupplier = dataReceiverSupplier;
    }

    void setResponseDataReceiverSupplier(Supplier<JsonRpcReceiver.DataReceiver> dataReceiverSupplier) {
        mResponseDataReceiverSupplier = dataReceiverSupplier;
    }

    @Override
    public void onReceiveData(byte[] data, RpcTransport.TransportContext transportContext) {
        // Decoded with the platform default charset, matching how JsonRpcInvoker encodes requests.
        String jsonString = new String(data);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("receive: %s", jsonString));
        }
        JsonObject recData;
        RpcContext rpcContext;
        // If no context can be made, the message is dropped without a reply, since there is no
        // response channel to answer on.
        try {
            // create rpc context
            rpcContext = getContextFactory().newContext(transportContext);
            ((JsonRpcContext) rpcContext).setGson(mGson);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }
        try {
            // A valid JSON array or primitive fails the cast to JsonObject and is answered like
            // malformed text, with -32700.
            recData = (JsonObject) JsonParser.parseReader(
                    new StringReader(jsonString));
        } catch (Exception e) {
            handleError(rpcContext, e);
            return;
        }
        // method is checked first, so a message carrying both method and result counts as a
        // request, while {"id":3,"result":5} goes to the response receiver.
        if (recData.has("method") && !recData.get("method").isJsonNull()) {
            handleRequest(recData, rpcContext);
        } else if (recData.has("result") || recData.has("error")) {
            handleResponse(recData, rpcContext);
        } else {
            handleError(rpcContext, new JsonRpcException("invalid json"));
        }
    }

    private void handleRequest(JsonObject req, RpcContext rpcContext) {
        // A missing supplier, or one that returns null, drops the request without a reply.
        JsonRpcReceiver.DataReceiver dataReceiver = mRequestDataReceiverSupplier != null ? mRequestDataReceiverSupplier.get() : null;
        if (dataReceiver != null) {
            dataReceiver.onReceive(req, rpcContext);
        }
    }

    private void handleResponse(JsonObject req, RpcContext rpcContext) {
        JsonRpcReceiver.DataReceiver dataReceiver = mResponseDataReceiverSupplier != null ? mResponseDataReceiverSupplier.get() : null;
        if (dataReceiver != null) {
            dataReceiver.onReceive(req, rpcContext);
        } else {
            Log.w(TAG, "handleResponse error, no response data receiver");
        }
    }

    private void handleError(RpcContext rpcContext, Exception e) {
        Log.w(TAG, e.getMessage(), e);
        rpcContext.getResponse().response(new Result<>(-32700,
                "Invalid JSON was received", e.getMessage()));
    }

    /**
     * get RpcContextFactory lazily.
     *
     * @return the RpcContextFactory
     * @throws Exception Get factory exception
     */
    private RpcCore.RpcContextFactory getContextFactory() throws Exception {
        // The lookup is not locked, so racing threads may each fetch the factory; a null factory
        // throws, and onReceiveData drops that message.
        if (mContextFactory == null) {
            mContextFactory = (RpcCore.RpcContextFactory) RpcFactory.getFactory(RpcCore.Context.class);
        }
        return Objects.requireNonNull(mContextFactory);
    }

    interface DataReceiver {
        void onReceive(JsonObject req, RpcContext rpcContext);
    }
}
