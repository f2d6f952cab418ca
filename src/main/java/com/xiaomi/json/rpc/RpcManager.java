/*
 * Registers the process-wide clients that bind to remote services and the local services that
 * others reach, each over a transport chosen by an annotation on the service interface. A client
 * bind shares one holder per device id and service component. The first bind of a key builds the
 * transport, the invoker and the service proxy. Later binds join that holder and get any result
 * already reached. A ServiceConnector makes the connection attempts with retries and reports to
 * the holder, which passes the outcome to every registered ServiceConnection; a disconnect or a
 * final failure removes the holder from the map. Servers use the same scheme under the device id
 * "local", with an executor and death notifications, and per-thread RpcContext values are kept in
 * a ThreadLocal filled through RpcContextHolder.
 */
package com.xiaomi.json.rpc;

import static com.xiaomi.json.rpc.RpcCore.getOptions;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.json.rpc.RpcCore.Executor;
import com.xiaomi.json.rpc.RpcCore.Invoker;
import com.xiaomi.json.rpc.RpcCore.RpcExecutor;
import com.xiaomi.json.rpc.RpcCore.RpcExecutorFactory;
import com.xiaomi.json.rpc.RpcCore.RpcInvoker;
import com.xiaomi.json.rpc.RpcCore.RpcInvokerFactory;
import com.xiaomi.json.rpc.RpcCore.ServiceComponent;
import com.xiaomi.json.rpc.RpcCore.ServiceName;
import com.xiaomi.json.rpc.RpcCore.Transport;
import com.xiaomi.json.rpc.RpcOptions.ClientOptions;
import com.xiaomi.json.rpc.RpcOptions.RetryPolicy;
import com.xiaomi.json.rpc.RpcOptions.ServerOptions;
import com.xiaomi.json.rpc.RpcOptions.ServiceVersion;
import com.xiaomi.json.rpc.RpcTransport.RpcClientTransport;
import com.xiaomi.json.rpc.RpcTransport.RpcServerTransport;
import com.xiaomi.json.rpc.RpcTransport.TransportContext;
import com.xiaomi.json.rpc.RpcTransport.TransportException;
import com.xiaomi.json.rpc.common.JsonRpcException;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Instances come only from getInstance, so the static getRpcContext, RpcContextHolder and the
 * holders' release methods all reach the one manager through sManager.
 */
@SuppressWarnings("unused")
public final class RpcManager {

    private static final String TAG = "RpcManager";

    /**
     * Volatile so the unlocked first null check in getInstance, and the static readers that treat
     * null as "no manager yet", see a fully built instance.
     */
    private static volatile RpcManager sManager;

    /**
     * Stored as the application context, so the long-lived singleton keeps no reference to
     * whichever Activity or Service first called getInstance.
     */
    private final Context mContext;
    /**
     * One client holder per (device id, component), shared by every ServiceConnection bound to
     * that pair. Single calls are synchronized by the wrapper, but bindService and unbindService
     * also lock on the map itself so that their lookup and update happen as one step.
     */
    private final Map<ServiceKey<?>, RpcClientHolder<?>> mRpcClientHolders;
    /**
     * Server holders, all keyed with the device id "local", so each component can have one running
     * server per process.
     */
    private final Map<ServiceKey<?>, RpcServerHolder<?>> mRpcServerHolders;
    /**
     * Per-thread RpcContext, set and cleared only through the RpcContextHolder instances handed to
     * invokers and executors.
     */
    private final ThreadLocal<RpcContext> mRpcContexts;

    private RpcManager(Context context) {
        mContext = context.getApplicationContext();
        mRpcClientHolders = Collections.synchronizedMap(new HashMap<>());
        mRpcServerHolders = Collections.synchronizedMap(new HashMap<>());
        mRpcContexts = new ThreadLocal<>();
    }

    /**
     * Double-checked creation: only the first caller's context is used, and later contexts are
     * ignored. A null context throws even when the manager already exists.
     */
    public static RpcManager getInstance(Context context) {
        Objects.requireNonNull(context);

        if (sManager == null) {
            synchronized (RpcManager.class) {
                if (sManager == null) {
                    sManager = new RpcManager(context);
                }
            }
        }
        return sManager;
    }

    /**
     * Takes the component from the interface, the transport factory from its Transport annotation,
     * and default options, then runs the full bindService.
     */
    public <T> void bindService(String deviceId, Class<T> serviceInterface, ServiceConnection<T> serviceConnection)
            throws Exception {
        bindService(deviceId, getServiceComponent(serviceInterface), serviceConnection);
    }

    public <T> void bindService(String deviceId, ServiceComponent<T> component,
                               ServiceConnection<T> serviceConnection) throws Exception {
        // The factory comes from the Transport annotation on the component's first service
        // interface, as getFactory shows.
        @SuppressWarnings("unchecked") RpcTransport.Factory factory = getFactory(component, Transport.class);
        bindService(deviceId, component, serviceConnection, factory, new RpcOptions.DefaultRpcOptions());
    }

    public <T> void bindService(String deviceId, Class<T> serviceInterface, ServiceConnection<T> serviceConnection,
                               RpcTransport.Factory transportFactory) throws Exception {
        bindService(deviceId, getServiceComponent(serviceInterface), serviceConnection, transportFactory,
                new RpcOptions.DefaultRpcOptions());
    }

    public <T> void bindService(String deviceId, Class<T> serviceInterface, ServiceConnection<T> serviceConnection,
                               RpcOptions rpcOptions) throws Exception {
        ServiceComponent<T> component = getServiceComponent(serviceInterface);
        @SuppressWarnings("unchecked") RpcTransport.Factory factory = getFactory(component, Transport.class);
        bindService(deviceId, component, serviceConnection, factory, rpcOptions);
    }

    /**
     * Creates the holder on the first bind of a key and otherwise joins the existing one; the
     * connection attempt starts outside the map lock. Throws NullPointerException on any null
     * argument, RuntimeException on the main thread, and JsonRpcException when the same connection
     * is bound twice to one key.
     */
    public <T> void bindService(String deviceId, ServiceComponent<T> component,
                               ServiceConnection<T> serviceConnection, RpcTransport.Factory transportFactory,
                               RpcOptions rpcOptions) throws Exception {
        checkNonNull(deviceId, component, serviceConnection, transportFactory, rpcOptions);
        checkIfInMainThread();

        final RpcClientHolder<T> holder;
        // Holding the map lock across the lookup and the put keeps two threads that bind the same
        // key from each building a transport and invoker.
        synchronized (mRpcClientHolders) {
            ServiceKey<T> sKey = new ServiceKey<>(deviceId, component);
            //noinspection unchecked
            RpcClientHolder<T> tmpHolder = (RpcClientHolder<T>) mRpcClientHolders.get(sKey);
            if (tmpHolder == null) {
                ServiceName serviceName = component.getServiceName();
                // 将客户端注解加入配置
                ClientOptions annotationOptions = getOptions(component, ClientOptions.class);
                rpcOptions.putOption("annotation_options", annotationOptions);
                // 将服务版本注解加入配置
                ServiceVersion serviceVersion = getOptions(component, ServiceVersion.class);
                rpcOptions.putOption("service_version", serviceVersion);
                // 构建客户端Transport
                RpcClientTransport transport = transportFactory.newClient(deviceId, serviceName, mContext, rpcOptions);
                @SuppressWarnings("unchecked")
                RpcInvokerFactory factory = getFactory(component, Invoker.class);
                RpcInvoker invoker = factory.newInvoker();
                T service = invoker.getService(component, transport);
                // Gives the invoker the path into this manager's ThreadLocal, which getRpcContext
                // later reads.
                invoker.setRpcContextHolder(new RpcContextHolder());
                tmpHolder = new RpcClientHolder<>(deviceId, component, transport, invoker, service);
                mRpcClientHolders.put(sKey, tmpHolder);
                Log.d(TAG, "bindService, create rpc client holder");
            } else {
                // contains uses the connection's equals, so an equal connection object counts as a
                // repeat even if it is a different instance.
                if (tmpHolder.mConnections.contains(serviceConnection)) {
                    throw new JsonRpcException("repeat binding.");
                }
            }
            // Runs under the map lock and then the holder lock. If the connection already has a
            // result, the callback fires here on the binding thread.
            tmpHolder.addConnection(serviceConnection);
            holder = tmpHolder;
        }
        // Outside the map lock. connect does nothing once a result is reached or an attempt is
        // running, so for a second bind made while CONNECTING only the first attempt continues,
        // and its result reaches the new connection through the holder's loop.
        holder.connect();
    }

    public <T> void unbindService(String deviceId, Class<T> serviceInterface, ServiceConnection<T> serviceConnection)
            throws Exception {
        unbindService(deviceId, getServiceComponent(serviceInterface), serviceConnection);
    }

    /**
     * Throws JsonRpcException if the key has no holder or the connection is not registered.
     * Removing the last connection drops the holder and disconnects it.
     */
    public <T> void unbindService(String deviceId, ServiceComponent<T> component, ServiceConnection<T> serviceConnection)
            throws Exception {
        checkNonNull(deviceId, component, serviceConnection);
        checkIfInMainThread();

        RpcClientHolder<T> holder;
        boolean doDisconnect = false;
        synchronized (mRpcClientHolders) {
            ServiceKey<T> sKey = new ServiceKey<>(deviceId, component);
            //noinspection unchecked
            holder = (RpcClientHolder<T>) mRpcClientHolders.get(sKey);

            if (holder == null) {
                Log.w(TAG, "unbindService, holder not exist");
                throw new JsonRpcException("unbind failed, service is not bound");
            } else if (!holder.mConnections.contains(serviceConnection)) {
                Log.w(TAG, "unbindService, serviceConnection not exist");
                throw new JsonRpcException("unbind failed, service connection is not found");
            } else {
                holder.removeConnection(serviceConnection);
                if (holder.mConnections.isEmpty()) {
                    doDisconnect = true;
                    // The two-argument remove only takes the entry out while it still maps to this
                    // holder.
                    mRpcClientHolders.remove(sKey, holder);
                }
            }
        }

        if (doDisconnect) {
            // Outside the map lock, because disconnect takes the holder lock and calls into the
            // transport and invoker.
            holder.disconnect();
        }
    }

    /**
     * Finds the component from the first interface that the instance's class declares directly.
     */
    public <T> void startService(T serviceInstance, RpcServerDeathRecipient<T> deathRecipient,
                                 ClientConnectionListener connectionListener) throws Exception {
        startService(getServiceComponent(serviceInstance), serviceInstance, deathRecipient, connectionListener);
    }

    public <T> void startService(ServiceComponent<T> component, T serviceInstance,
                                 RpcServerDeathRecipient<T> deathRecipient, ClientConnectionListener connectionListener)
            throws Exception {
        @SuppressWarnings("unchecked") RpcTransport.Factory factory = getFactory(component, Transport.class);
        startService(component, serviceInstance, factory, deathRecipient, connectionListener,
                new RpcOptions.DefaultRpcOptions());
    }

    public <T> void startService(T serviceInstance, RpcServerDeathRecipient<T> deathRecipient,
                                 ClientConnectionListener connectionListener, RpcOptions rpcOptions) throws Exception {
        ServiceComponent<T> component = getServiceComponent(serviceInstance);
        @SuppressWarnings("unchecked") RpcTransport.Factory factory = getFactory(component, Transport.class);
        startService(component, serviceInstance, factory, deathRecipient, connectionListener, rpcOptions);
    }

    /**
     * Builds the server transport and executor, registers the holder, then starts it outside the
     * lock. deathRecipient must be non-null, while connectionListener may be null because the
     * holder checks it before each call.
     */
    public <T> void startService(ServiceComponent<T> component, T serviceInstance,
                                 RpcTransport.Factory transportFactory, RpcServerDeathRecipient<T> deathRecipient,
                                 ClientConnectionListener connectionListener, RpcOptions rpcOptions) throws Exception {
        checkNonNull(component, serviceInstance, transportFactory, deathRecipient, rpcOptions);
        checkIfInMainThread();

        ServiceKey<T> sKey = new ServiceKey<>("local", component);
        RpcServerHolder<T> holder;
        synchronized (mRpcServerHolders) {
            //noinspection unchecked
            holder = (RpcServerHolder<T>) mRpcServerHolders.get(sKey);
            // A holder whose transport reports closed counts as gone. The new holder then replaces
            // it in the map through put.
            if ((holder == null) || holder.mTransport.isClosed()) {
                ServiceName serviceName = component.getServiceName();
                component.getHandleName();
                component.getServiceInterfaces();
                ServerOptions annotationOptions = getOptions(component, ServerOptions.class);
                rpcOptions.putOption("annotation_options", annotationOptions);
                ServiceVersion serviceVersion = getOptions(component, ServiceVersion.class);
                rpcOptions.putOption("service_version", serviceVersion);
                RpcServerTransport transport = transportFactory.newServer(serviceName, mContext, rpcOptions);
                @SuppressWarnings("unchecked")
                RpcExecutorFactory factory = getFactory(component, Executor.class);
                RpcExecutor executor = factory.newExecutor();
                // The handler is added before execute, so the executor already knows the service
                // when it starts on the transport.
                executor.addHandler(component, serviceInstance);
                executor.execute(transport, new RpcContextHolder());
                holder = new RpcServerHolder<>(component, serviceInstance, transport, executor,
                        deathRecipient, connectionListener);
                mRpcServerHolders.put(sKey, holder);
            } else {
                throw new JsonRpcException("service has already started");
            }
        }

        // If setupServer or registerDeathRecipient throws, start removes the holder and stops it
        // before rethrowing, so a later startService can try again.
        holder.start();
    }

    public <T> void stopService(T serviceInstance) throws Exception {
        stopService(getServiceComponent(serviceInstance));
    }

    public <T> void stopService(Class<T> serviceInterface) throws Exception {
        stopService(getServiceComponent(serviceInterface));
    }

    /**
     * Throws JsonRpcException when no server is registered for the component.
     */
    public <T> void stopService(ServiceComponent<T> component) throws Exception {
        Objects.requireNonNull(component);
        checkIfInMainThread();

        RpcServerHolder<?> holder;
        ServiceKey<T> sKey = new ServiceKey<>("local", component);
        // Removed before stop, so the key is free even when stop throws; that exception reaches
        // the caller.
        holder = mRpcServerHolders.remove(sKey);
        if (holder == null) {
            throw new JsonRpcException("service not started");
        }

        holder.stop();
    }

    /**
     * 获取线程相关的RpcContext对象
     *
     * @return 本线程相关的RpcContext对象
     */
    public static RpcContext getRpcContext() {
        // Null when no manager exists yet or when nothing has been put for the calling thread.
        return (sManager == null) ? null : sManager.mRpcContexts.get();
    }

    private static void checkIfInMainThread() {
        // myLooper is null on a thread without a looper. That never equals the main looper, so
        // plain worker threads pass.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("must not call this method in main thread");
        }
    }

    /**
     * The first null argument throws a NullPointerException with no message that says which
     * argument it was.
     */
    private static void checkNonNull(Object... objects) {
        for (Object obj : objects) {
            Objects.requireNonNull(obj);
        }
    }

    /**
     * Only interfaces[0] is used. The result is cast unchecked to the type the caller assigns it
     * to, so a mismatch shows up as a ClassCastException at that assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T, A extends Annotation, F> F getFactory(ServiceComponent<T> component, Class<A> annotationClass)
            throws Exception {
        Class<?>[] interfaces = component.getServiceInterfaces();
        return (F) RpcFactory.getFactory(interfaces[0], annotationClass);
    }

    /**
     * 根据实例对象获取服务构件
     *
     * @param serviceInstance 服务实例对象
     * @param <T>             接口类型
     * @return 服务构件
     */
    private static <T> ServiceComponent<T> getServiceComponent(T serviceInstance) {
        // getInterfaces lists only the interfaces that the instance's own class declares directly.
        // Interfaces from a superclass are not seen, and a class that declares none throws
        // ArrayIndexOutOfBoundsException.
        return RpcCore.getServiceComponent(serviceInstance.getClass().getInterfaces()[0]);
    }

    private static <T> ServiceComponent<T> getServiceComponent(Class<T> serviceInterface) {
        return RpcCore.getServiceComponent(serviceInterface);
    }

    /**
     * Map key whose identity is the device id plus the component, so two components count as the
     * same service only when ServiceComponent.equals says so.
     */
    private static final class ServiceKey<T> {
        final String mDeviceId;
        final ServiceComponent<T> mComponent;

        ServiceKey(String deviceId, ServiceComponent<T> component) {
            mDeviceId = deviceId;
            // Both parts are required, so equals and hashCode need no null handling.
            Objects.requireNonNull(deviceId);
            mComponent = component;
            Objects.requireNonNull(component);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ServiceKey<?> that = (ServiceKey<?>) o;
            return mDeviceId.equals(that.mDeviceId) &&
                    mComponent.equals(that.mComponent);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mDeviceId, mComponent);
        }
    }

    /**
     * Server-side notices about remote clients. Every method defaults to doing nothing, so an
     * implementation overrides only the events it needs.
     */
    public interface ClientConnectionListener {
        default void onClientConnected(String clientId, String deviceId) {
        }

        default void onClientConnectFailed(String clientId, String deviceId, int errorCode) {
        }

        default void onClientDisconnected(String clientId, String deviceId) {
        }
    }

    @FunctionalInterface
    public interface RpcServerDeathRecipient<T> {
        void serverDied(T serviceInstance);
    }

    public interface ServiceConnection<T> {
        /**
         * 所有使用到该方法的地方均应使用
         * {@link ServiceConnection#onServiceConnected(String, ServiceComponent, Object, ConnectionExtras)} 替换
         *
         * @param deviceId 设备Id
         * @param component 服务构件
         * @param service 服务实例对象
         */
        @Deprecated
        default void onServiceConnected(String deviceId, ServiceComponent<T> component, T service) {
        }

        /**
         * Forwards to the deprecated form, so older implementations that override only that form
         * are still notified. The holders call only this form.
         */
        default void onServiceConnected(String deviceId, ServiceComponent<T> component, T service,
                                        ConnectionExtras connectionExtras) {
            onServiceConnected(deviceId, component, service);
        }

        default void onServiceDisconnected(String deviceId, ServiceComponent<T> component) {
        }

        default void onServiceConnectFailed(String deviceId, ServiceComponent<T> component, int code, String reason) {
        }
    }

    /**
     * Each call reaches the ThreadLocal of the calling thread. When no manager exists, put stores
     * nothing.
     */
    private static final class RpcContextHolder implements RpcContext.RpcContextHolder {
        @Override
        public void put(RpcContext rpcContext) {
            if (sManager != null) {
                sManager.mRpcContexts.set(rpcContext);
            }
        }

        @Override
        public void remove(RpcContext rpcContext) {
            if (sManager != null) {
                // Clears whatever the current thread holds and ignores the rpcContext argument.
                sManager.mRpcContexts.remove();
            }
        }
    }

    /**
     * Shared state for one bound key: the transport, the invoker, the proxy and the list of
     * connections. The lock order is map lock, then holder lock.
     */
    private static final class RpcClientHolder<T> implements RpcClientTransport.ConnectionListener {
        final String mDeviceId;
        final ServiceComponent<T> mServiceComponent;
        final RpcClientTransport mTransport;
        final RpcInvoker mInvoker;
        final T mService;
        final List<ServiceConnection<T>> mConnections;
        final ServiceConnector<T> mConnector;
        final ConnectionExtras mConnectionExtras;
        /**
         * Set by the first success or by the final failure and never cleared, so connect does
         * nothing afterwards. A bind after release gets a new holder.
         */
        boolean mConnectCompleted;

        RpcClientHolder(String deviceId, ServiceComponent<T> component, RpcClientTransport transport,
                        RpcInvoker invoker, T service) {
            mDeviceId = deviceId;
            mServiceComponent = component;
            mTransport = transport;
            mInvoker = invoker;
            mService = service;
            mConnections = Collections.synchronizedList(new ArrayList<>());
            // The retry policy comes from the component's options and decides the attempt count
            // and delay in ServiceConnector.
            RetryPolicy retryPolicy = getOptions(component, RetryPolicy.class);
            mConnector = new ServiceConnector<>(transport, retryPolicy, this);
            mConnectionExtras = new ConnectionExtras();
        }

        synchronized void connect() {
            if (mConnectCompleted || (mConnector.mState != ServiceConnector.State.DISCONNECTED)) return;
            mConnector.connect();
        }

        /**
         * If the transport's disconnect throws, the invoker is not released.
         */
        synchronized void disconnect() throws TransportException {
            mTransport.disconnect();
            mInvoker.release();
        }

        /**
         * Adds the connection first, so it also receives a result that arrives later. If no result
         * has been reached, nothing is called here.
         */
        synchronized void addConnection(ServiceConnection<T> serviceConnection) {
            mConnections.add(serviceConnection);
            if (mConnectCompleted) {
                // 连接已有结果时，立即向新加入的连接回调该结果
                if (mConnector.mState == ServiceConnector.State.CONNECTED) {
                    serviceConnection.onServiceConnected(mDeviceId, mServiceComponent, mService, mConnectionExtras);
                } else if (mConnector.mState == ServiceConnector.State.CONNECT_FAILED) {
                    serviceConnection.onServiceConnectFailed(mDeviceId, mServiceComponent, mConnector.getCode(),
                            mConnector.getReason());
                }
            }
        }

        synchronized void removeConnection(ServiceConnection<T> serviceConnection) {
            mConnections.remove(serviceConnection);
        }

        @Override
        public synchronized void onConnected(TransportContext transportContext) {
            mConnectCompleted = true;
            // Set before the callbacks, so ConnectionExtras.get inside them reads this
            // connection's transport context.
            mConnectionExtras.mTransportContext = transportContext;
            // A copy is walked, so a connection that unbinds itself from its callback does not
            // break the loop for the others.
            new ArrayList<>(mConnections).forEach(conn -> {
                conn.onServiceConnected(mDeviceId, mServiceComponent, mService, mConnectionExtras);
            });
        }

        @Override
        public void onDisconnected() {
            // The holder is released before listeners are told. A bindService issued from the
            // callback then finds no holder and builds a new one, instead of joining this dead
            // one. It is released outside the holder lock: bindService takes the map lock and
            // then the holder lock, so taking them the other way round here could deadlock.
            release();
            synchronized (this) {
                mConnections.forEach(conn -> {
                    conn.onServiceDisconnected(mDeviceId, mServiceComponent);
                });
            }
        }

        @Override
        public void onConnectFailed(int code, String reason) {
            // Same order as onDisconnected: the holder leaves the map, outside the holder lock,
            // then the result is final and every connection gets the failure.
            release();
            synchronized (this) {
                // Set before the loop, so a connection added afterwards has the failure with its
                // code and reason replayed by addConnection.
                mConnectCompleted = true;
                mConnections.forEach(conn -> {
                    conn.onServiceConnectFailed(mDeviceId, mServiceComponent, code, reason);
                });
            }
        }

        /**
         * Used on disconnect and on final failure. Errors are logged rather than thrown, so the
         * listener callbacks that follow still run.
         */
        void release() {
            try {
                // release时需要将当前holder对象从mRpcClientHolders中删除
                if (sManager != null) {
                    sManager.mRpcClientHolders.remove(new ServiceKey<>(mDeviceId, mServiceComponent), this);
                }
                disconnect();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Passes server transport events to the executor and the user's listener, and handles the
     * death of the server.
     */
    private static final class RpcServerHolder<T> implements RpcServerTransport.ConnectionListener,
            RpcServerTransport.DeathRecipient {
        final ServiceComponent<T> mServiceComponent;
        final T mServiceInstance;
        final RpcServerTransport mTransport;
        final RpcExecutor mExecutor;
        final RpcServerDeathRecipient<T> mDeathRecipient;
        final ClientConnectionListener mConnectionListener;

        RpcServerHolder(ServiceComponent<T> component, T serviceInstance, RpcServerTransport transport,
                        RpcExecutor executor, RpcServerDeathRecipient<T> deathRecipient,
                        ClientConnectionListener connectionListener) {
            mServiceComponent = component;
            mServiceInstance = serviceInstance;
            mTransport = transport;
            mExecutor = executor;
            mDeathRecipient = deathRecipient;
            mConnectionListener = connectionListener;
        }

        /**
         * Runs after the holder is in the map; a failure removes it again through release.
         */
        synchronized void start() throws TransportException {
            try {
                mTransport.setupServer(this);
                mTransport.registerDeathRecipient(this);
            } catch (Exception e) {
                release();
                throw e;
            }
        }

        /**
         * If closeServer throws, the executor is not shut down.
         */
        synchronized void stop() throws TransportException {
            mTransport.closeServer();
            mExecutor.shutdown();
        }

        @Override
        public void onConnected(String clientId, String deviceId) {
            if (mConnectionListener != null) {
                mConnectionListener.onClientConnected(clientId, deviceId);
            }
        }

        @Override
        public void onConnectFailed(String clientId, String deviceId, int errorCode) {
            if (mConnectionListener != null) {
                mConnectionListener.onClientConnectFailed(clientId, deviceId, errorCode);
            }
        }

        @Override
        public void onDisconnected(String clientId, String deviceId) {
            // The executor is told first, if it listens too, and the user's listener second.
            if (mExecutor instanceof RpcServerTransport.ConnectionListener) {
                ((RpcServerTransport.ConnectionListener) mExecutor).onDisconnected(clientId, deviceId);
            }

            if (mConnectionListener != null) {
                mConnectionListener.onClientDisconnected(clientId, deviceId);
            }
        }

        @Override
        public void serverDied() {
            release();
            mDeathRecipient.serverDied(mServiceInstance);
        }

        /**
         * The conditional remove leaves in place a newer holder that has replaced this one under
         * the same key.
         */
        void release() {
            try {
                // release时需要将当前holder对象从mRpcServerHolders中删除
                if (sManager != null) {
                    sManager.mRpcServerHolders.remove(new ServiceKey<>("local", mServiceComponent), this);
                }
                stop();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Only KEY_VERSION is answered, from the transport context stored when the connection
     * succeeded. Any other key returns null.
     */
    public static final class ConnectionExtras {
        public static final String KEY_VERSION = "version";

        private RpcTransport.TransportContext mTransportContext;

        public <V> V get(String key) {
            Objects.requireNonNull(key);
            if (KEY_VERSION.equals(key)) {
                // The generic return is unchecked, so V is whatever the caller assigns the value
                // to.
                return mTransportContext.getAttribute(key);
            }
            return null;
        }
    }

    /**
     * State machine: DISCONNECTED to CONNECTING, then CONNECTED or CONNECT_FAILED. A later
     * disconnect returns it to DISCONNECTED. Retries run on a lazily created single thread named
     * rpc-retry.
     */
    private static final class ServiceConnector<T> implements RpcClientTransport.ConnectionListener {
        /**
         * Holds the code of the last failure; the starting value stands until a failure occurs.
         */
        final AtomicInteger mCodeRef = new AtomicInteger(-31900);
        final AtomicReference<String> mReasonRef = new AtomicReference<>();
        final RpcClientTransport mTransport;
        final int mMaxAttempts;
        final long mRetryDelay;
        final RpcClientTransport.ConnectionListener mConnectionListener;

        int mCurrentAttempts;
        State mState;
        ScheduledExecutorService mRetryExecutor;

        ServiceConnector(RpcClientTransport transport, RetryPolicy policy,
                         RpcClientTransport.ConnectionListener connectionListener) {
            mTransport = transport;
            // A policy flag of false gives one attempt. A flag of true with maxAttempts 0 still
            // gives 1, and with 3 gives 3. A negative delay becomes 0, and delay 2 in SECONDS
            // becomes 2000 ms.
            mMaxAttempts = policy.flag() ? Math.max(1, policy.maxAttempts()) : 1;
            mRetryDelay = policy.unit().toMillis((policy.delay() > 0L) ? policy.delay() : 0L);
            mConnectionListener = connectionListener;
            mState = State.DISCONNECTED;
        }

        /**
         * The counter is reset, and innerConnect raises it to 1 before the first try.
         */
        void connect() {
            Log.d(TAG, "connect()");
            mState = State.CONNECTING;
            mCurrentAttempts = 0;
            innerConnect();
        }

        @Override
        public void onConnected(RpcTransport.TransportContext transportContext) {
            mState = State.CONNECTED;
            mConnectionListener.onConnected(transportContext);
            // Callbacks run first and the retry thread is stopped afterwards.
            shutdownRetryExecutor();
        }

        @Override
        public void onDisconnected() {
            mState = State.DISCONNECTED;
            mConnectionListener.onDisconnected();
        }

        @Override
        public void onConnectFailed(int code, String reason) {
            Log.w(TAG, "onConnectFailed(), code: " + code + ", reason: " + reason);
            mCodeRef.set(code);
            mReasonRef.set(reason);
            // With mMaxAttempts 3, failures at counts 1 and 2 are retried, and the failure at
            // count 3 is final. A closed transport also ends retries at once.
            if ((mCurrentAttempts < mMaxAttempts) && !mTransport.isClosed()) {
                if (mRetryExecutor == null) {
                    // 重试线程池
                    mRetryExecutor = Executors.newSingleThreadScheduledExecutor(
                            r -> new Thread(r, "rpc-retry")
                    );
                }
                // Each retry calls innerConnect after mRetryDelay, which raises the attempt
                // counter again.
                mRetryExecutor.schedule(this::innerConnect, mRetryDelay, TimeUnit.MILLISECONDS);
            } else {
                mState = State.CONNECT_FAILED;
                // Receives the last code and reason; getCode and getReason keep them for
                // connections that join afterwards.
                mConnectionListener.onConnectFailed(code, reason);
                shutdownRetryExecutor();
            }
        }

        int getCode() {
            return mCodeRef.get();
        }

        String getReason() {
            return mReasonRef.get();
        }

        void innerConnect() {
            // The pre-increment counts this attempt, so the logged number is the attempt number
            // starting at 1.
            Log.d(TAG, "retry times: " + (++mCurrentAttempts));
            try {
                mTransport.connect(this);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // A synchronous throw from connect goes through the same retry decision as a
                // reported failure, with the exception message added to the reason.
                onConnectFailed(-31900, "transport connect failed." + e.getMessage());
            }
        }

        /**
         * The field is cleared first, so a later failure creates a new executor. After shutdown
         * the old one takes no new tasks, and its thread ends when the work already queued is
         * done.
         */
        void shutdownRetryExecutor() {
            ScheduledExecutorService retryExecutor = mRetryExecutor;
            mRetryExecutor = null;
            if (retryExecutor == null) {
                return;
            }

            retryExecutor.shutdown();
        }

        enum State {
            DISCONNECTED, CONNECTING, CONNECTED, CONNECT_FAILED
        }
    }

    /**
     * Chained setters fill the callbacks and any that are left unset are skipped. Each field is
     * volatile and read once into a local, so a concurrent setter cannot null it between the check
     * and the call.
     */
    public static final class FunctionServiceConnection<T> implements ServiceConnection<T> {
        private volatile OnServiceConnectedCallback<T> mOnServiceConnectedCallback;
        private volatile OnServiceConnectedCallback2<T> mOnServiceConnectedCallback2;
        private volatile OnServiceDisconnectedCallback<T> mOnServiceDisconnectedCallback;
        private volatile OnServiceConnectFailedCallback<T> mOnServiceConnectFailedCallback;

        /**
         * 所有使用到该方法的地方均应使用 {@link FunctionServiceConnection#setOnServiceConnectedCallback2(OnServiceConnectedCallback2)} 替换
         *
         * @param onServiceConnectedCallback 服务连接回调
         * @return RpcManager.FunctionServiceConnection
         */
        @Deprecated
        public FunctionServiceConnection<T> setOnServiceConnectedCallback(OnServiceConnectedCallback<T> onServiceConnectedCallback) {
            mOnServiceConnectedCallback = onServiceConnectedCallback;
            return this;
        }

        public FunctionServiceConnection<T> setOnServiceConnectedCallback2(
                OnServiceConnectedCallback2<T> onServiceConnectedCallback) {
            mOnServiceConnectedCallback2 = onServiceConnectedCallback;
            return this;
        }

        public FunctionServiceConnection<T> setOnServiceDisconnectedCallback(
                OnServiceDisconnectedCallback<T> onServiceDisconnectedCallback) {
            mOnServiceDisconnectedCallback = onServiceDisconnectedCallback;
            return this;
        }

        public FunctionServiceConnection<T> setOnServiceConnectFailedCallback(
                OnServiceConnectFailedCallback<T> onServiceConnectFailedCallback) {
            mOnServiceConnectFailedCallback = onServiceConnectFailedCallback;
            return this;
        }

        /**
         * When both connected callbacks are set, both run, the deprecated one first. This class
         * overrides the four-argument form, so the deprecated default in ServiceConnection is not
         * used here.
         */
        @Override
        public void onServiceConnected(String deviceId, ServiceComponent<T> component, T service, ConnectionExtras
                extras) {
            OnServiceConnectedCallback<T> callback = mOnServiceConnectedCallback;
            if (callback != null) {
                callback.onServiceConnected(deviceId, component, service);
            }

            OnServiceConnectedCallback2<T> callback2 = mOnServiceConnectedCallback2;
            if (callback2 != null) {
                callback2.onServiceConnected(deviceId, component, service, extras);
            }
        }

        @Override
        public void onServiceDisconnected(String deviceId, ServiceComponent<T> component) {
            OnServiceDisconnectedCallback<T> callback = mOnServiceDisconnectedCallback;
            if (callback != null) {
                callback.onServiceDisconnected(deviceId, component);
            }
        }

        @Override
        public void onServiceConnectFailed(String deviceId, ServiceComponent<T> component, int code, String reason) {
            OnServiceConnectFailedCallback<T> callback = mOnServiceConnectFailedCallback;
            if (callback != null) {
                callback.onServiceConnectFailed(deviceId, component, code, reason);
            }
        }

        @FunctionalInterface
        public interface OnServiceDisconnectedCallback<T> {
            void onServiceDisconnected(String deviceId, ServiceComponent<T> component);
        }

        @FunctionalInterface
        public interface OnServiceConnectedCallback2<T> {
            void onServiceConnected(String deviceId, ServiceComponent<T> component, T service,
                                    ConnectionExtras connectionExtras);
        }

        @FunctionalInterface
        public interface OnServiceConnectedCallback<T> {
            void onServiceConnected(String deviceId, ServiceComponent<T> component, T service);
        }

        @FunctionalInterface
        public interface OnServiceConnectFailedCallback<T> {
            void onServiceConnectFailed(String deviceId, ServiceComponent<T> component, int code, String reason);
        }
    }

    /**
     * Server-side counterpart of FunctionServiceConnection: chained setters, and each volatile
     * listener is read once before it is called.
     */
    public static final class FunctionClientConnectionListener implements ClientConnectionListener {
        private volatile OnRpcClientConnectedListener mOnRpcClientConnectedListener;
        private volatile OnRpcClientConnectFailedListener mOnRpcClientConnectFailedListener;
        private volatile OnRpcClientDisconnectedListener mOnRpcClientDisconnectedListener;

        public FunctionClientConnectionListener setOnRpcClientConnectedListener(
                OnRpcClientConnectedListener onRpcClientConnectedListener) {
            mOnRpcClientConnectedListener = onRpcClientConnectedListener;
            return this;
        }

        public FunctionClientConnectionListener setOnRpcClientConnectFailedListener(
                OnRpcClientConnectFailedListener onRpcClientConnectFailedListener) {
            mOnRpcClientConnectFailedListener = onRpcClientConnectFailedListener;
            return this;
        }

        public FunctionClientConnectionListener setOnRpcClientDisconnectedListener(
                OnRpcClientDisconnectedListener onRpcClientDisconnectedListener) {
            mOnRpcClientDisconnectedListener = onRpcClientDisconnectedListener;
            return this;
        }

        @Override
        public void onClientConnected(String clientId, String deviceId) {
            OnRpcClientConnectedListener listener = mOnRpcClientConnectedListener;
            if (listener != null) {
                listener.onConnected(clientId, deviceId);
            }
        }

        @Override
        public void onClientConnectFailed(String clientId, String deviceId, int errorCode) {
            OnRpcClientConnectFailedListener listener = mOnRpcClientConnectFailedListener;
            if (listener != null) {
                // Forwards the failure to onConnectFiled, the single method of the failure
                // listener.
                listener.onConnectFiled(clientId, deviceId, errorCode);
            }
        }

        @Override
        public void onClientDisconnected(String clientId, String deviceId) {
            OnRpcClientDisconnectedListener listener = mOnRpcClientDisconnectedListener;
            if (listener != null) {
                listener.onDisconnected(clientId, deviceId);
            }
        }

        @FunctionalInterface
        public interface OnRpcClientConnectFailedListener {
            void onConnectFiled(String clientId, String deviceId, int errorCode);
        }

        @FunctionalInterface
        public interface OnRpcClientConnectedListener {
            void onConnected(String clientId, String deviceId);
        }

        @FunctionalInterface
        public interface OnRpcClientDisconnectedListener {
            void onDisconnected(String clientId, String deviceId);
        }
    }
}
