/*
 * Turns calls on service interfaces into JSON-RPC 2.0 requests and matches replies to the callers
 * waiting for them. getService wires a JsonRpcReceiver so that replies reach the ResponseHandler
 * and incoming requests reach the executor, then returns a dynamic proxy whose calls go through
 * invoke. invoke registers a ResultHolder under a random id, sends the request and waits in
 * waitResult; handleResponse removes the holder by id, decodes the reply with parseResult and
 * completes its future. Callback arguments are registered with a lazily created executor, and
 * proxies made for a transport context are cached weakly. release fails the futures still
 * registered and shuts the executor down.
 */
package com.xiaomi.json.rpc;

import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.xiaomi.json.rpc.common.JsonRpcClientException;
import com.xiaomi.json.rpc.common.JsonRpcCoreUtils;
import com.xiaomi.json.rpc.common.JsonRpcException;
import com.xiaomi.json.rpc.common.JsonRpcRemoteException;
import com.xiaomi.json.rpc.common.TypeCheckers;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * JSON-RPC invoker. This class implements {@code RpcCore.RpcInvoker} interface.
 *
 */
public final class JsonRpcInvoker implements RpcCore.RpcInvoker, JsonRpcReceiver.DataReceiver {

    private static final String TAG = "JsonRpcInvoker";

    private final Gson mGson;
    private final ResponseHandler mResponseHandler;
    private final ServiceCallbackCache mCallbackCache;
    /**
     * Source of request ids; one-way calls take none.
     */
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Serves incoming requests and callback objects registered from arguments; it is set by zygote
     * or created on first need by getOrCreateExecutor, and cleared by release.
     */
    private RpcCore.RpcExecutor mExecutor;
    /**
     * Set only by release and never reset, so after release both invoke and getOrCreateExecutor
     * refuse to run.
     */
    private boolean mReleased = false;
    private RpcContext.RpcContextHolder mRpcContextHolder;

    public JsonRpcInvoker() {
        this(JsonRpcCoreUtils.createGson());
    }

    public JsonRpcInvoker(Gson gson) {
        mGson = gson;
        // A null Gson fails here at construction rather than on the first reply.
        mResponseHandler = new ResponseHandler(Objects.requireNonNull(mGson));
        mCallbackCache = new ServiceCallbackCache();
    }

    @Override
    public <T> T getService(RpcCore.ServiceComponent<T> serviceComponent, RpcTransport transport) {
        // The receiver splits incoming traffic: replies go to the shared ResponseHandler, requests
        // go to the executor.
        JsonRpcReceiver jsonRpcReceiver = new JsonRpcReceiver(mGson);
        jsonRpcReceiver.setResponseDataReceiverSupplier(() -> mResponseHandler);
        // mExecutor is read when each request arrives, not now, so an executor created later is
        // still reached; while the field is null, JsonRpcReceiver drops the request.
        jsonRpcReceiver.setRequestDataReceiverSupplier(() -> (JsonRpcReceiver.DataReceiver) mExecutor);
        transport.receive(jsonRpcReceiver);

        // Without a transport context this proxy is never cached.
        return getService(serviceComponent, transport, null);
    }

    <T> T getService(RpcCore.ServiceComponent<T> serviceComponent, RpcTransport transport,
                     RpcTransport.TransportContext transportContext) {
        Objects.requireNonNull(serviceComponent);
        Objects.requireNonNull(transport);

        for (Class<?> serviceInterface : serviceComponent.getServiceInterfaces()) {
            TypeCheckers.isValidInterface(serviceInterface);
        }

        // Only lookups with a transport context can hit; because the cache holds weak references,
        // a proxy that was collected reads as a miss and a new one is built.
        T cachedProxy = getCachedProxy(serviceComponent, transportContext);
        if (cachedProxy != null) {
            Log.d(TAG, "return cached proxy:" + cachedProxy.hashCode());
            return cachedProxy;
        }

        cachedProxy = (T) Proxy.newProxyInstance(JsonRpcInvoker.class.getClassLoader(),
                serviceComponent.getServiceInterfaces(), new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Object methods are not sent to the remote side: equals is identity on the proxy,
                // while hashCode and toString run on this handler object.
                if (method.getDeclaringClass() == Object.class) {
                    String methodName = method.getName();
                    if (methodName.equals("equals")) {
                        return proxy == args[0];
                    }
                    return method.invoke(this, args);
                }
                // Every interface method is sent under the component's handle name, on the
                // transport and context captured when the proxy was made.
                return JsonRpcInvoker.this.invoke(serviceComponent.getHandleName(), method, args,
                        transport, transportContext);
            }
        });
        if (transportContext != null) {
            cacheProxy(serviceComponent, transportContext, cachedProxy);
        }
        return cachedProxy;
    }

    @Override
    public synchronized void release() {
        if (mReleased) {
            Log.w(TAG, "JsonRpcInvoker is already released.");
            return;
        }
        // 先设置已释放标志位
        mReleased = true;
        // 移除本地缓存
        mCallbackCache.clear();
        // The executor is taken into a local and the field cleared before shutdown, so the field
        // no longer refers to it even if shutdown throws.
        RpcCore.RpcExecutor executor = mExecutor;
        mExecutor = null;
        if (executor != null) {
            executor.shutdown();
        }

        // Each registered future is failed with a JsonRpcClientException, so blocked callers wake
        // before their timeout and futures already handed out complete; the loop runs over a copy
        // of the holders.
        mResponseHandler.getHolders().forEach(resultHolder -> {
            resultHolder.mFuture.completeExceptionally(new JsonRpcClientException(
                    "service is released"));
        });
    }

    @Override
    public void setRpcContextHolder(RpcContext.RpcContextHolder rpcContextHolder) {
        mRpcContextHolder = rpcContextHolder;
        Objects.requireNonNull(mRpcContextHolder);
    }

    @Override
    public void onReceive(JsonObject req, RpcContext rpcContext) {
        // JSON handed to the invoker itself is handled as a reply.
        mResponseHandler.onReceive(req, rpcContext);
    }

    /**
     * Builds an invoker around an existing executor, so getOrCreateExecutor never creates one of
     * its own for it.
     */
    static RpcCore.RpcInvoker zygote(RpcCore.RpcExecutor executor) {
        Objects.requireNonNull(executor);
        JsonRpcInvoker invoker = new JsonRpcInvoker();
        invoker.mExecutor = executor;
        return invoker;
    }

    /**
     * Synchronized with release, so no executor can be created once release has run; a new
     * executor gets this invoker and the current context holder.
     */
    private synchronized RpcCore.RpcExecutor getOrCreateExecutor() {
        if (mReleased) {
            throw new JsonRpcClientException("rpc invoker has released");
        }
        if (mExecutor == null) {
            mExecutor = JsonRpcExecutor.zygote(this, this.mRpcContextHolder);
        }
        return this.mExecutor;
    }

    private Object invoke(String handlename, Method method, Object[] params,
                          RpcTransport transport, RpcTransport.TransportContext transportContext)
            throws Throwable {

        if (mReleased) {
            throw new JsonRpcClientException("rpc invoker has released");
        }
        // Calls may block for up to the invoke timeout, so they are refused on the Android main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new JsonRpcClientException("invoke remote service must not in main thread");
        }

        // One-way calls are sent without an id, as JSON-RPC notifications, and no reply is
        // awaited.
        final boolean isOneWay = RpcCore.InvokeType.Type.ONE_WAY == RpcCore.getInvokeType(method);
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so ids are never negative.
        final Integer id = isOneWay ? null : mRandom.nextInt(Integer.MAX_VALUE);

        JsonObject req = new JsonObject();
        req.addProperty("jsonrpc", "2.0");
        if (id != null) {
            req.addProperty("id", id);
        }
        // method-name = handlename + "." + method
        req.addProperty("method", handlename + "." + method.getName());
        // param
        if (params != null) {
            // A no-argument method gets null params from the proxy and writes no params member. A
            // single argument keeps its own JSON shape unless it is primitive: 5 becomes [5],
            // while a bean with field a = 1 becomes the named-params object {a:1}, and a null
            // argument becomes a JSON null.
            if (params.length == 1) {
                JsonElement param = parseParameterToJson(params[0]);
                if (param.isJsonPrimitive()) {
                    JsonArray paramArray = new JsonArray();
                    paramArray.add(param);
                    req.add("params", paramArray);
                } else {
                    req.add("params", param);
                }
            } else {
                // Two or more arguments become a positional array in declaration order, each
                // converted by parseParameterToJson.
                JsonArray paramArray = new JsonArray();
                for (Object param : params) {
                    paramArray.add(parseParameterToJson(param));
                }
                req.add("params", paramArray);
            }
        }

        String reqJson = req.toString();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("JSON-RPC >>  %s", reqJson));
        }
        // The holder waits before the request leaves, so a reply that comes back at once finds it.
        final ResultHolder<Object> holder = isOneWay ? null : new ResultHolder<>(id, new CompletableFuture<>(), method);
        if (holder != null) {
            mResponseHandler.addHolder(holder);
        }
        try {
            if (transportContext != null) {
                // getBytes uses the platform default charset, the same one JsonRpcReceiver uses to
                // decode.
                transport.send(reqJson.getBytes(), transportContext);
            } else {
                transport.send(reqJson.getBytes());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // The holder is withdrawn on a failed send, so no entry stays waiting for a reply that
            // will never come.
            if (holder != null) {
                mResponseHandler.removeHolder(holder);
            }
            throw new JsonRpcClientException("send rpc request failed", e);
        }

        if (isOneWay) {
            return null;
        }
        // Two-way calls always have a holder at this point, since only one-way calls skip creating
        // it.
        return waitResult(holder, mResponseHandler);
    }

    /**
     * 解析{@code object}, 若此对象的首个接口为服务接口, 则注册到执行器并转换为
     * {@code ServiceComponent} 的 Json, 否则转换为{@code JsonElement}
     *
     * @param object Object 待解析参数
     * @param <T>    Object 泛型
     * @return JsonElement 参数解析结果
     */
    private <T> JsonElement parseParameterToJson(Object object) {
        // Only the first interface of the argument's class is checked; for example, a callback
        // whose hashCode is 12345 is registered with the executor under the identity "12345", and
        // its component description is sent in its place.
        if (object != null) {
            Class<?>[] types = object.getClass().getInterfaces();
            if (types.length > 0) {
                // use first interface
                RpcCore.ServiceType.Type type = RpcCore.getServiceType(types[0]);
                if (type != null) {
                    RpcCore.ServiceComponent<T> origin =
                            (RpcCore.ServiceComponent<T>) RpcCore.getServiceComponent(types[0]);

                    RpcCore.ServiceComponent<T> componentWithIdentify =
                            JsonRpcCoreUtils.attachIdentify(origin, type, String.valueOf(
                                    object.hashCode()));
                    // cache instance to executor service
                    getOrCreateExecutor().addHandler(componentWithIdentify, (T) object);
                    return JsonRpcCoreUtils.serviceComponentToJson(componentWithIdentify);
                }
            }
        }
        // Arguments that are not service objects, including null, are serialized by Gson.
        return mGson.toJsonTree(object);
    }

    /**
     * When the declared return type is exactly CompletableFuture or Future, the future is returned
     * at once; it stays pending until a reply or release(), and no timeout applies. Otherwise the
     * caller blocks for getInvokeTimeout milliseconds. A JsonRpcException cause is rethrown
     * unwrapped.
     */
    private static <R> Object waitResult(ResultHolder<R> holder, ResponseHandler responseHandler)
            throws ExecutionException, InterruptedException {
        CompletableFuture<R> future = holder.mFuture;
        Method method = holder.mMethod;

        final Class<?> returnType = method.getReturnType();
        // The class must match exactly, so a return type that is some other Future subtype falls
        // through and blocks.
        if (CompletableFuture.class == returnType || Future.class == returnType) {
            // On this path the holder stays registered until handleResponse removes it when the
            // reply comes.
            return future;
        }
        try {
            // wait result with timeout
            long timeout = RpcCore.getInvokeTimeout(method);
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof JsonRpcException) {
                throw (JsonRpcException) cause;
            }
            throw e;
        } catch (TimeoutException e) {
            throw new JsonRpcClientException("invoke timeout, method: " + method, e);
        } finally {
            // Runs after success, failure and timeout alike, so a late reply for a timed-out id
            // finds no holder and is only logged.
            responseHandler.removeHolder(holder);
        }
    }

    @SuppressWarnings("unchecked")
    private <R> Result<?> parseResult(JsonObject result, ResultHolder<R> holder, Gson gson,
                                      RpcContext rpcContext) {
        JsonElement jsonData = result.get("result");
        JsonElement jsonError = result.get("error");
        // An error object takes precedence over any result member; an error value that is not an
        // object is ignored, and the result member is tried instead.
        if (jsonError != null && !jsonError.isJsonNull() && jsonError.isJsonObject()) {
            try {
                JsonObject errorObject = jsonError.getAsJsonObject();
                // Missing members get defaults: code -32603, message and data null. Object data is
                // kept as its JSON text, primitive data as its string; other shapes or a
                // non-numeric code may throw here, which leads to the generic -32603 result below.
                int code = errorObject.has("code") ? errorObject.get("code").getAsInt() : -32603;
                String msg = errorObject.has("message") ? errorObject.get(
                        "message").getAsString() : null;
                String data = errorObject.has("data") ?
                        (errorObject.get("data") instanceof JsonObject ?
                                errorObject.get("data").toString() :
                                errorObject.get("data").getAsString()) :
                        null;
                return new Result<>(code, msg, data);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else if (jsonData != null) {
            // A JSON null result is a success with null data, whatever the declared return type.
            if (jsonData.isJsonNull()) {
                return new Result<>(null);
            }

            // A result that describes a service component becomes a proxy bound to the transport
            // and transport context the reply arrived on, so that proxy is cached for its device
            // and client.
            RpcCore.ServiceComponent<Object> serviceComponent =
                    JsonRpcCoreUtils.jsonToServiceComponent(holder.mMethod.getReturnType(),
                            jsonData);
            if (serviceComponent != null) {
                Object apiHandler = getService(serviceComponent,
                        ((JsonRpcContext) rpcContext).getTransport(),
                        ((JsonRpcContext) rpcContext).getTransportContext());
                return new Result<Object>(apiHandler);
            }
            try {
                java.lang.reflect.Type type = holder.mMethod.getGenericReturnType();
                // For a Future or CompletableFuture return type the reply is decoded as the type
                // argument, so Future<List<String>> decodes as List<String>; a raw Future fails
                // the cast, is caught, and yields the -32603 result.
                if (Future.class.isAssignableFrom(holder.mMethod.getReturnType())) {
                    type = ((ParameterizedType) type).getActualTypeArguments()[0];
                }
                Object value = gson.fromJson(jsonData, type);
                return new Result<Object>(value);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // Reached when neither member is usable or when decoding the error or the result threw.
        return new Result<>(-32603, "Internal JSON-RPC error");
    }

    ServiceCallbackCache getServiceCallbackCache() {
        return mCallbackCache;
    }

    private <T> void cacheProxy(RpcCore.ServiceComponent<T> serviceComponent,
                                RpcTransport.TransportContext transportContext, T cachedProxy) {
        if (transportContext != null) {
            mCallbackCache.put(getCacheKey(serviceComponent, transportContext), cachedProxy);
        }
    }

    private <T> T getCachedProxy(RpcCore.ServiceComponent<T> serviceComponent,
                                 RpcTransport.TransportContext transportContext) {
        return transportContext == null ? null :
                mCallbackCache.get(getCacheKey(serviceComponent, transportContext));
    }

    /**
     * Proxies are keyed by the context's client id and remote device id attributes plus the
     * component, so the same component reached from two clients gets two proxies.
     */
    private static <T> ServiceCallbackCache.CacheKey<T> getCacheKey(RpcCore.ServiceComponent<T> serviceComponent, RpcTransport.TransportContext transportContext) {
        String clientId = transportContext.getAttribute(RpcContext.RpcRequest.KEY_CLIENT_ID);
        String remoteDeviceId = transportContext.getAttribute(RpcContext.RpcRequest.KEY_REMOTE_DEVICE_ID);
        return new ServiceCallbackCache.CacheKey<T>(remoteDeviceId, clientId, serviceComponent);
    }

    private final class ResponseHandler implements JsonRpcReceiver.DataReceiver {

        /**
         * Pending calls by request id; synchronized because calling threads add and remove entries
         * while reply handling and release also touch the map.
         */
        final Map<Integer, ResultHolder<?>> mHolders = Collections.synchronizedMap(new HashMap<>());
        final Gson mGson;

        ResponseHandler(Gson gson) {
            this.mGson = gson;
        }

        <R> void addHolder(ResultHolder<R> holder) {
            mHolders.put(holder.mId, holder);
        }

        <R> void removeHolder(ResultHolder<R> holder) {
            mHolders.remove(holder.mId);
        }

        List<ResultHolder<?>> getHolders() {
            // Returns a copy, so callers can iterate over it while entries are added or removed.
            return new ArrayList<>(mHolders.values());
        }

        @Override
        public void onReceive(JsonObject req, RpcContext rpcContext) {
            handleResponse(req, rpcContext);
        }

        <R> void handleResponse(JsonObject resp, RpcContext rpcContext) {
            try {
                // A reply without a numeric id throws here and is only logged.
                final int respId = resp.get("id").getAsInt();
                @SuppressWarnings("unchecked")
                final ResultHolder<R> holder = (ResultHolder<R>) mHolders.remove(respId);
                // A future that is already done, for example one failed by release, is left
                // unchanged.
                if (holder != null && !holder.mFuture.isDone()) {
                    Result<?> result = parseResult(resp, holder, mGson, rpcContext);
                    if (result.isSuccess()) {
                        // Success is decided by the code alone; any other code becomes a
                        // JsonRpcRemoteException carrying the code, the message and the data as
                        // text, so missing data arrives as the text null.
                        holder.mFuture.complete((R) result.getData());
                    } else {
                        holder.mFuture.completeExceptionally(
                                new JsonRpcRemoteException(result.getCode(), result.getMessage(), String.valueOf(result.getData())));
                    }
                } else {
                    Log.w(TAG, "handleResponse error, id: " + respId);
                    Log.w(TAG, "handleResponse, holder is null? " + (holder == null));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Ties a request id to the future the caller waits on and to the method whose return type
     * guides decoding; all three must be non-null.
     */
    private static final class ResultHolder<R> {

        final Integer mId;
        final CompletableFuture<R> mFuture;
        final Method mMethod;

        ResultHolder(Integer id, CompletableFuture<R> future, Method method) {
            mId = id;
            Objects.requireNonNull(mId);
            mFuture = future;
            Objects.requireNonNull(mFuture);
            mMethod = method;
            Objects.requireNonNull(mMethod);
        }
    }

    static final class ServiceCallbackCache {
        /**
         * Values are weak references, so a cached proxy can be collected once no caller holds it;
         * its entry then stays in the map until it is cleared, but reads as a miss.
         */
        private final Map<CacheKey<?>, WeakReference<?>> mCachedProxies;

        public ServiceCallbackCache() {
            mCachedProxies = Collections.synchronizedMap(new HashMap<>());
        }

        <T> void put(CacheKey<T> cacheKey, T proxy) {
            mCachedProxies.put(cacheKey, new WeakReference<>(proxy));
        }

        <T> T get(CacheKey<T> cacheKey) {
            WeakReference<?> reference = mCachedProxies.get(cacheKey);
            return reference == null ? null : (T) reference.get();
        }

        void clear() {
            mCachedProxies.clear();
        }

        /**
         * 清除缓存中关于指定客户端的代理缓存
         *
         * @param clientId 客户端ID
         * @param deviceId 客户端设备的唯一ID
         */
        void release(String clientId, String deviceId) {
            // Removes every cached proxy for this client on this device, whatever its component.
            Objects.requireNonNull(clientId);
            Objects.requireNonNull(deviceId);
            mCachedProxies.entrySet().removeIf(entry -> {
                CacheKey<?> key = entry.getKey();
                return clientId.equals(key.clientId) && deviceId.equals(key.deviceId);
            });
        }

        /**
         * Equality compares device id, client id and component with equals, in line with the
         * record's hashCode over the same three values, so keys built from equal attributes find
         * the same proxy.
         */
        record CacheKey<T>(String deviceId, String clientId,
                           RpcCore.ServiceComponent<T> component) {
            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                CacheKey<?> cacheKey = (CacheKey<?>) o;
                return deviceId.equals(cacheKey.deviceId)
                        && clientId.equals(cacheKey.clientId)
                        && component.equals(cacheKey.component);
            }
        }
    }
}
