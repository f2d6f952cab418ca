package com.xiaomi.json.rpc;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.xiaomi.json.rpc.common.JsonRpcCoreUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class JsonRpcContext implements RpcContext, RpcContext.Attribute {
    private final Map<String, Object> mAttributes;
    private final RpcTransport.TransportContext mTransportContext;
    private Gson mGson;

    public JsonRpcContext(
            RpcTransport.TransportContext transportContext) {
        mTransportContext = transportContext;
        Objects.requireNonNull(transportContext);
        mAttributes = new HashMap<>();
    }

    void setGson(Gson gson) {
        mGson = gson;
        Objects.requireNonNull(gson);
    }

    @Override
    public <V> void setAttribute(String name, V value) {
        Objects.requireNonNull(name);
        mAttributes.put(name, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> V getAttribute(String name) {
        Objects.requireNonNull(name);
        return (V) mAttributes.get(name);
    }

    @Override
    public RpcContext.RpcRequest getRequest() {
        // Request and response objects hold no state of their own and read everything from the
        // enclosing context, so creating a new one on each call is harmless.
        return new JsonRpcRequest();
    }

    @Override
    public RpcContext.RpcResponse getResponse() {
        return new JsonRpcResponse();
    }

    RpcTransport getTransport() {
        return mTransportContext.getAttribute("transport");
    }

    RpcTransport.TransportContext getTransportContext() {
        return mTransportContext;
    }

    private final class JsonRpcResponse implements RpcContext.RpcResponse {
        private static final String TAG = "JsonRpcResponse";

        @Override
        public <T> void response(Result<T> result) {
            JsonObject resp = new JsonObject();
            resp.addProperty("jsonrpc", "2.0");
            // The executor sets request_id only when the request carried a non-null id, so a
            // notification gets a response with no id member.
            Integer id = JsonRpcContext.this.getAttribute("request_id");
            if (id != null) {
                resp.addProperty("id", id);
            }

            if (result.isSuccess()) {
                // Falls back to a freshly created Gson when setGson was never called.
                Gson gson = mGson == null ? JsonRpcCoreUtils.createGson() : mGson;
                resp.add("result", gson.toJsonTree(result.getData()));
            } else {
                JsonObject error = new JsonObject();
                error.addProperty("code", result.getCode());
                if (result.getMessage() != null) {
                    error.addProperty("message", result.getMessage());
                }
                // Only String data is carried into the error object; data of any other type is
                // dropped.
                if (result.getData() != null && result.getData() instanceof String) {
                    error.addProperty("data", (String) result.getData());
                }
                resp.add("error", error);
            }

            // A send failure is only logged, so the caller of response() never sees an exception.
            try {
                String responseData = resp.toString();
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, String.format("JSON-RPC << %s", responseData));
                }
                // getBytes uses the platform default charset.
                getTransport().send(responseData.getBytes(), mTransportContext);
            } catch (Exception e) {
                Log.e(TAG, "unable to write response : " + resp, e);
            }
        }
    }

    private final class JsonRpcRequest implements RpcContext.RpcRequest {
        @SuppressWarnings("unchecked")
        @Override
        public <T> T getAttribute(String name) {
            // A null name throws NullPointerException here, because switching on a null String
            // does.
            switch (name) {
                case "device_id":
                case "client_id":
                case "version":
                case "user_data":
                case "channel":
                    // These keys always come from the transport context, even if the same name was
                    // set in this context's own map.
                    return mTransportContext.getAttribute(name);
                default:
                    return (T) mAttributes.get(name);
            }
        }
    }

}
