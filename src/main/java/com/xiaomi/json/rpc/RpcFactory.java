/*
 * Supplies the default factories for the RPC layer and decides which factory a service uses. The
 * class annotates itself with Transport, Invoker, Executor and Context, so RpcCore.getFactoryClass
 * reads the defaults from it the same way it reads overrides from a service interface. Each
 * default factory creates a new object on every call: the Lyra client or server transport, a
 * JsonRpcInvoker, a JsonRpcExecutor or a JsonRpcContext.
 */
package com.xiaomi.json.rpc;

import android.content.Context;

import java.lang.annotation.Annotation;

@RpcCore.Transport(factoryClass = RpcFactory.RpcTransportFactory.class)
@RpcCore.Invoker(factoryClass = RpcFactory.RpcInvokerFactory.class)
@RpcCore.Executor(factoryClass = RpcFactory.RpcExecutorFactory.class)
@RpcCore.Context(factoryClass = RpcFactory.RpcContextFactory.class)
public final class RpcFactory {
    private RpcFactory() { }

    /**
     * Prefers the factory named on clazz and falls back to the default declared on this class. For
     * example, getFactory(Foo.class, RpcCore.Invoker.class) with no Invoker on Foo returns a new
     * RpcInvokerFactory. Every call creates a fresh factory object.
     */
    public static <T, A extends Annotation, F> F getFactory(Class<T> clazz, Class<A> type) throws Exception {
        Class<F> factoryClazz = RpcCore.getFactoryClass(clazz, type);
        if (factoryClazz == null) {
            factoryClazz = RpcCore.getFactoryClass(RpcFactory.class, type);
        }
        // newInstance needs a no-argument constructor that this code can reach. The nested
        // defaults are package-private with implicit constructors, and this class is in the same
        // package, so it can call them.
        return factoryClazz.newInstance();
    }

    /**
     * Skips the per-service lookup and returns a new instance of the default declared on this
     * class.
     */
    public static <A extends Annotation, F> F getFactory(Class<A> type) throws Exception {
        final Class<F> factoryClazz = RpcCore.getFactoryClass(RpcFactory.class, type);
        return factoryClazz.newInstance();
    }

    static final class RpcTransportFactory implements RpcTransport.Factory {

        @Override
        public RpcTransport.RpcClientTransport newClient(String deviceId, RpcCore.ServiceName serviceName,
                final Context context, final RpcOptions options) {
            return LyraRpcTransport.newClient(deviceId, serviceName, context, options);
        }

        @Override
        public RpcTransport.RpcServerTransport newServer(RpcCore.ServiceName serviceName,
                final Context context, final RpcOptions options) {
            return LyraRpcTransport.newServer(serviceName, context, options);
        }
    }

    static final class RpcInvokerFactory implements RpcCore.RpcInvokerFactory {

        @Override
        public RpcCore.RpcInvoker newInvoker() {
            return new JsonRpcInvoker();
        }
    }

    static final class RpcExecutorFactory implements RpcCore.RpcExecutorFactory {

        @Override
        public RpcCore.RpcExecutor newExecutor() {
            return new JsonRpcExecutor();
        }
    }

    static final class RpcContextFactory implements RpcCore.RpcContextFactory {
        @Override
        public RpcContext newContext(RpcTransport.TransportContext transportContext) {
            return new JsonRpcContext(transportContext);
        }
    }

}
