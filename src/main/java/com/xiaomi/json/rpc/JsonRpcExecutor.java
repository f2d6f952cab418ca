/*
 * Server side of the JSON-RPC core. Handlers are registered under handle names, and execute()
 * attaches a receiver to a transport that sends requests to this class and responses to the
 * invoker. Each request's "handle.method" string is resolved to a reflected Method, its params are
 * converted with Gson, and the call runs on the handler's own executor. Results go back through
 * the request's RpcContext, and returned objects that implement a service interface are registered
 * as new handlers. The invoker is either supplied by zygote or created on demand, and shutdown
 * releases it along with the default executors.
 */
package com.xiaomi.json.rpc;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.xiaomi.json.rpc.common.JsonRpcClientException;
import com.xiaomi.json.rpc.common.JsonRpcCoreUtils;
import com.xiaomi.json.rpc.common.JsonRpcErrorCodes;
import com.xiaomi.json.rpc.common.JsonRpcRemoteException;
import com.xiaomi.json.rpc.common.TypeCheckers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JsonRpcExecutor
        implements RpcCore.RpcExecutor, JsonRpcReceiver.DataReceiver,
        RpcTransport.RpcServerTransport.ConnectionListener {
    private static final String TAG = "JsonRpcExecutor";
    /**
     * Group 1 is the handle name: an identifier, optionally followed by "@", "-" and digits. Group
     * 2 is the method name. For example, "svc@-7.ping" gives handle "svc@-7" and method "ping".
     */
    private static final Pattern METHOD_PATTERN = Pattern
            .compile("([_a-zA-Z][_a-zA-Z0-9]*@?-?\\d*)\\.([_a-zA-Z][_a-zA-Z0-9]*)");
    private final Map<String, HandleEntry<?>> mHandlers;
    private final Gson mGson;
    private boolean mReleased = false;
    private RpcCore.RpcInvoker mInvoker;
    private RpcContext.RpcContextHolder mRpcContextHolder;
    private final RequestHandler mRequestHandler;

    /**
     * Create an executor using {@link Gson} by {@link JsonRpcCoreUtils#createGson()}.
     */
    public JsonRpcExecutor() {
        this(JsonRpcCoreUtils.createGson());
    }

    /**
     * Create an executor with the {@link Gson} given.
     *
     * @param gson the {@link Gson} used.
     */
    public JsonRpcExecutor(Gson gson) {
        mGson = gson;
        Objects.requireNonNull(gson);
        // The map itself is synchronized, but check-then-put sequences such as the one in
        // addHandler still lock on it explicitly.
        mHandlers = Collections.synchronizedMap(new HashMap<String, HandleEntry<?>>());
        mRequestHandler = new RequestHandler();
    }

    @Override
    public <T> void addHandler(RpcCore.ServiceComponent<T> component, T handler) {
        Objects.requireNonNull(component);
        Objects.requireNonNull(handler);
        for (Class<T> anInterface : component.getServiceInterfaces()) {
            // Every interface is validated before anything is stored, so a rejected component
            // leaves the map unchanged.
            TypeCheckers.isValidInterface(anInterface);
        }
        HandleEntry<T> handleEntry = new HandleEntry<>(handler, component.getServiceInterfaces());
        String handleName = component.getHandleName();
        synchronized (mHandlers) {
            // Registering the same handler (by equals) under the same name again does nothing; a
            // different handler under that name is rejected.
            if (mHandlers.containsKey(handleName)) {
                @SuppressWarnings("unchecked")
                HandleEntry<T> existEntry = (HandleEntry<T>) mHandlers.get(handleName);
                if (existEntry != null && Objects.equals(existEntry.getHandler(), handler)) {
                    return;
                }
                throw new IllegalArgumentException("handler already exists");
            }

            mHandlers.put(handleName, handleEntry);
        }
    }

    @Override
    public void execute(RpcTransport transport, RpcContext.RpcContextHolder rpcContextHolder) {
        Objects.requireNonNull(transport);
        // Stored so that RequestHandler can pass the holder to every request received later.
        mRpcContextHolder = rpcContextHolder;
        Objects.requireNonNull(rpcContextHolder);
        JsonRpcReceiver jsonRpcReceiver = new JsonRpcReceiver(mGson);
        // The supplier reads mInvoker each time it is called, so an invoker created later by
        // getOrCreateInvoker is still picked up. The invoker must also implement DataReceiver.
        jsonRpcReceiver.setResponseDataReceiverSupplier(() -> (JsonRpcReceiver.DataReceiver) mInvoker);
        jsonRpcReceiver.setRequestDataReceiverSupplier(() -> mRequestHandler);
        transport.receive(jsonRpcReceiver);
    }

    @Override
    public synchronized void shutdown() {
        if (mReleased) {
            Log.w(TAG, "JsonRpcExecutor is already released.");
            return;
        }

        mReleased = true;
        // mInvoker is cleared before release, and mReleased is already set, so getOrCreateInvoker
        // refuses to build a new one afterwards.
        RpcCore.RpcInvoker invoker = mInvoker;
        mInvoker = null;
        if (invoker != null) {
            invoker.release();
        }

        mHandlers.values().forEach(HandleEntry::shutdownExecutor);
    }

    @Override
    public void onReceive(JsonObject jsonObject, RpcContext rpcContext) {
        mRequestHandler.onReceive(jsonObject, rpcContext);
    }

    @Override
    public void onConnected(String clientId, String deviceId) {
    }

    @Override
    public void onDisconnected(String clientId, String deviceId) {
        JsonRpcInvoker invoker = (JsonRpcInvoker) mInvoker;
        if (invoker != null) {
            // Drops the cached callbacks tied to the disconnected client and device.
            invoker.getServiceCallbackCache().release(clientId, deviceId);
        }
    }

    /**
     * Builds an executor bound to an existing invoker and context holder, so getOrCreateInvoker
     * returns that invoker instead of creating one.
     */
    static RpcCore.RpcExecutor zygote(
            RpcCore.RpcInvoker invoker, RpcContext.RpcContextHolder rpcContextHolder) {
        Objects.requireNonNull(invoker);
        Objects.requireNonNull(rpcContextHolder);
        JsonRpcExecutor executor = new JsonRpcExecutor();
        executor.mInvoker = invoker;
        executor.mRpcContextHolder = rpcContextHolder;
        return executor;
    }

    private synchronized RpcCore.RpcInvoker getOrCreateInvoker() {
        if (mReleased) {
            throw new JsonRpcClientException("rpc executor has shutdown");
        }

        if (mInvoker == null) {
            // Created lazily, the first time a parameter has to become a remote service proxy.
            mInvoker = JsonRpcInvoker.zygote(this);
        }
        return mInvoker;
    }

    private void executeMethod(JsonObject req, RpcContext.RpcContextHolder rpcContextHolder, RpcContext rpcContext) {
        final RequestParams requestParams = new RequestParams();
        try {
            if (req.has("id")) {
                if (!req.get("id").isJsonNull()) {
                    // getAsInt fails on a non-numeric id such as "abc"; the catch below then
                    // answers with -32600.
                    int id = req.get("id").getAsInt();
                    ((RpcContext.Attribute) rpcContext).setAttribute("request_id", id);
                }
            }

            parseMethod(req, requestParams);
            parseParameters(requestParams.mMethod, req, requestParams, rpcContext);

            ((RpcContext.Attribute) rpcContext).setAttribute("method", requestParams.mMethod.getName());
            ((RpcContext.Attribute) rpcContext).setAttribute("params", requestParams.mParams);
        } catch (Throwable t) {
            // An error that carries its own code is answered with that code. Anything else, such
            // as a missing "method" member, becomes -32600 with the stack trace as data.
            Log.w(TAG, t.getMessage(), t);
            if (responseError(t, rpcContext)) {
                return;
            }

            responseError(-32600, "The JSON sent is not a valid Request object",
                    getStackTrace(t), rpcContext);
            return;
        }

        // Parsing runs on the receiving thread, and only the invocation moves to the handler's
        // executor. The context sits in the holder for the whole call and is removed on both
        // paths.
        requestParams.mHandleEntry.getExecutor().execute(() -> {
            rpcContextHolder.put(rpcContext);
            try {
                // Exceptions thrown by the handler arrive wrapped in InvocationTargetException and
                // are unwrapped in handleResult.
                Object result = requestParams.mMethod.invoke(
                        requestParams.mHandleEntry.getHandler(), requestParams.mParams);
                handleResult(rpcContext, requestParams, result, null);
            } catch (Throwable t) {
                try {
                    Log.w(TAG, "exception occur while executing : " + requestParams.mMethod.getName(), t);
                    handleResult(rpcContext, requestParams, null, t);
                } finally {
                    rpcContextHolder.remove(rpcContext);
                }
                return;
            }
            // If handleResult itself throws on the success path, the catch above runs it again
            // with that exception as the error.
            rpcContextHolder.remove(rpcContext);
        });
    }

    private <T> void handleResult(RpcContext rpcContext, RequestParams requestParams, Object result, Throwable t) {
        RpcCore.InvokeType.Type type = RpcCore.getInvokeType(requestParams.mMethod);

        // ONE_WAY calls never get a response, not even for errors.
        if (type == RpcCore.InvokeType.Type.ONE_WAY) {
            return;
        }

        if (t != null) {
            Throwable targetThrow = t;
            if (targetThrow instanceof InvocationTargetException) {
                targetThrow = ((InvocationTargetException) targetThrow).getTargetException();
            }

            if (responseError(targetThrow, rpcContext)) {
                return;
            }

            responseError(-32603, targetThrow.getMessage(), getStackTrace(targetThrow), rpcContext);
            return;
        }

        // A future is answered when it completes, on handleAsync's default asynchronous executor,
        // for every invoke type except ONE_WAY.
        if (result instanceof CompletableFuture) {
            ((CompletableFuture<?>) result).handleAsync((r, e) -> {
                // A future that completed normally may still carry a null value
                if (e == null) {
                    rpcContext.getResponse().response(new Result<>(r));
                } else {
                    // A failed async task reaches here wrapped, so the handler's own exception,
                    // and its error code, is its cause.
                    Throwable cause = (e instanceof CompletionException && e.getCause() != null) ? e.getCause() : e;
                    if (responseError(cause, rpcContext)) {
                        return null;
                    }

                    responseError(-32603, cause.getMessage(), getStackTrace(cause), rpcContext);
                }
                return null;
            });

            return;
        }

        Object resultData = result;

        if (result != null) {
            // Only the first interface of the result's runtime class is checked. If it has a
            // service type, the object is registered under a name carrying its hashCode and
            // returned as a descriptor. Returning the same object again yields the same name and
            // the same handler, so addHandler treats it as a no-op.
            Type[] types = result.getClass().getInterfaces();
            RpcCore.ServiceType.Type serviceType;
            if (types.length > 0
                    && (serviceType = RpcCore.getServiceType((Class<?>) types[0])) != null) {
                RpcCore.ServiceComponent<T> rawServiceComponent = RpcCore.getServiceComponent((Class<T>) types[0]);
                RpcCore.ServiceComponent<T> newServiceComponent = JsonRpcCoreUtils.attachIdentify(
                        rawServiceComponent, serviceType, String.valueOf(result.hashCode()));

                addHandler(newServiceComponent, (T) result);
                resultData = JsonRpcCoreUtils.serviceComponentToJson(newServiceComponent);
            }
        }

        // A plain result is sent only for SYNC calls.
        if (type == RpcCore.InvokeType.Type.SYNC) {
            rpcContext.getResponse().response(new Result<>(resultData));
        }
    }

    private void parseMethod(JsonObject req, RequestParams requestParams) {
        String methodAndHand = req.getAsJsonPrimitive("method").getAsString();

        Matcher mat = METHOD_PATTERN.matcher(methodAndHand);
        // find accepts a match anywhere in the string. For "a.b.c", the match is "a.b", so the
        // handle is "a" and the method is "b".
        if (!mat.find()) {
            JsonRpcErrorCodes.throw_32600();
        }

        String handName = mat.group(1);
        String methodName = mat.group(2);

        HandleEntry<?> handleEntry = mHandlers.get(handName);
        if (handleEntry == null) {
            JsonRpcErrorCodes.throw_32601();
        }

        Method methodFound = null;
        // Methods are matched by name only; among overloads, whichever the set yields first is
        // chosen.
        for (Method method : handleEntry.getMethods()) {
            if (method.getName().equals(methodName)) {
                methodFound = method;
                break;
            }
        }

        if (methodFound == null) {
            JsonRpcErrorCodes.throw_32601();
        }

        requestParams.mHandName = handName;
        requestParams.mHandleEntry = handleEntry;
        requestParams.mMethod = methodFound;
    }

    private void parseParameters(Method methodFound, JsonObject req, RequestParams requestParams, RpcContext rpcContext) {
        JsonElement params = req.get("params");

        Type[] type = methodFound.getGenericParameterTypes();

        Object[] methodParams = new Object[type.length];
        requestParams.mParams = methodParams;

        for (int i = 0; i < type.length; i++) {
            // Primitive slots are pre-filled with zero or false, so missing arguments never pass
            // null for a primitive, which Method.invoke would reject.
            methodParams[i] = getDefaultValue(type[i]);
        }

        if (params == null || params.isJsonNull() || type.length == 0) {
            return;
        }

        // A JSON object or primitive binds to the first parameter only; for example, {"a":1}
        // becomes the single argument of foo(Bar).
        if (!params.isJsonArray()) {
            methodParams[0] = parseJsonToParamObject(type[0], params, rpcContext);
            return;
        }

        JsonArray array = params.getAsJsonArray();
        // When the first parameter is a List or array and the array is empty or its first element
        // is not itself an array, the whole array is that one argument. For example, [1,2] and []
        // fill foo(List<Integer>), while [[1,2]] is read positionally.
        if ((methodFound.getParameterTypes()[0] == List.class || methodFound.getParameterTypes()[0].isArray())
                && (array.size() == 0 || !array.get(0).isJsonArray())) {
            methodParams[0] = parseJsonToParamObject(type[0], params, rpcContext);
            return;
        }

        // Extra array entries are ignored and missing ones keep their defaults: [5] for add(int,
        // int) becomes (5, 0).
        int n = Math.min(type.length, array.size());
        for (int i = 0; i < n; i++) {
            methodParams[i] = parseJsonToParamObject(type[i], array.get(i), rpcContext);
        }
    }

    private <T> Object parseJsonToParamObject(Type type, JsonElement params, RpcContext rpcContext) {
        RpcCore.ServiceComponent<T> serviceComponent;

        // When a raw class parameter receives JSON that describes a service component, the
        // argument becomes a proxy that calls back over the same transport and connection.
        if (type instanceof Class<?>
                && (serviceComponent = JsonRpcCoreUtils.jsonToServiceComponent((Class<T>) type, params)) != null) {
            return ((JsonRpcInvoker) getOrCreateInvoker()).getService(serviceComponent,
                    ((JsonRpcContext) rpcContext).getTransport(),
                    ((JsonRpcContext) rpcContext).getTransportContext());
        }

        return mGson.fromJson(params, type);
    }

    /**
     * Boxed and reference types fall through to null.
     */
    private static Object getDefaultValue(Type type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0.0f;
        }
        if (type == double.class) {
            return 0.0;
        }
        return null;
    }

    private static String getStackTrace(Throwable t) {
        StringWriter str = new StringWriter();
        try (PrintWriter w = new PrintWriter(str)) {
            t.printStackTrace(w);
        }
        return str.toString();
    }

    /**
     * Returns whether the throwable carried its own error code and has already been answered.
     */
    private static boolean responseError(Throwable t, RpcContext rpcContext) {
        if (t instanceof JsonRpcRemoteException) {
            JsonRpcRemoteException e = (JsonRpcRemoteException) t;
            rpcContext.getResponse().response(new Result<>(e.getCode().intValue(), e.getMsg(), e.getData()));
            return true;
        }

        return false;
    }

    private static void responseError(int code, String msg, String data, RpcContext rpcContext) {
        rpcContext.getResponse().response(new Result<>(code, msg, data));
    }

    /**
     * Filled by parseMethod and parseParameters, then read by the executor task and by
     * handleResult.
     */
    private static class RequestParams {
        HandleEntry<?> mHandleEntry;
        Method mMethod;
        String mHandName;
        Object[] mParams;
        Integer mId;
    }

    private final class RequestHandler implements JsonRpcReceiver.DataReceiver {
        @Override
        public void onReceive(JsonObject jsonObject, RpcContext rpcContext) {
            // Reads mRpcContextHolder at call time, so the holder set by execute() or zygote is
            // used.
            executeMethod(jsonObject, mRpcContextHolder, rpcContext);
        }
    }
}
