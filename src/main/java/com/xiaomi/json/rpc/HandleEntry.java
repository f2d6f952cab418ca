/*
 * Holds one registered handler with the public methods of all the interfaces it serves, and lazily
 * builds the executor its calls run on. The executor factory comes from the ServerOptions
 * annotation on the first interface, or else from the one on RpcOptions itself. getExecutor and
 * shutdownExecutor are synchronized, so creation and teardown don't interleave, and after a
 * shutdown the next getExecutor builds a fresh executor.
 */
package com.xiaomi.json.rpc;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class HandleEntry<T> {
    private final T mHandler;
    private final Set<Method> mMethods;
    private final Class<T> mServiceInterface;
    private Executor mExecutor;

    @SafeVarargs
    public HandleEntry(T handler, Class<T>... clazz) {
        mHandler = handler;
        Objects.requireNonNull(handler);
        Objects.requireNonNull(clazz);
        if (clazz.length == 0) {
            throw new IllegalArgumentException("at least one interface has to be mentioned");
        }
        Set<Method> methods = new HashSet<>();
        for (Class<?> aClass : clazz) {
            // getMethods includes inherited public methods; the set keeps a method reached through
            // two of the interfaces only once, since Method equality compares declaring class,
            // name and parameter types.
            methods.addAll(Arrays.asList(aClass.getMethods()));
        }
        mMethods = Collections.unmodifiableSet(methods);
        // Only the first interface decides the server options, even when several are given.
        mServiceInterface = clazz[0];
    }

    public T getHandler() {
        return mHandler;
    }

    public Set<Method> getMethods() {
        return mMethods;
    }

    public synchronized Executor getExecutor() {
        if (mExecutor == null) {
            RpcOptions.ServerOptions serverOptions = getServerOptions(mServiceInterface);
            try {
                // newInstance needs an accessible no-argument constructor on the factory class;
                // reflective failures are rethrown unchecked.
                mExecutor = serverOptions.executor().newInstance().newExecutor(mHandler);
            } catch (IllegalAccessException | InstantiationException e) {
                throw new RuntimeException(e);
            }
        }
        return mExecutor;
    }

    public synchronized void shutdownExecutor() {
        // Only executors from the default factory are shut down; those from other factories are
        // left running and kept in the field.
        if (mExecutor != null && isDefaultExecutor() && mExecutor instanceof ExecutorService) {
            ((ExecutorService) mExecutor).shutdown();
            mExecutor = null;
        }
    }

    private boolean isDefaultExecutor() {
        RpcOptions.ServerOptions serverOptions = getServerOptions(mServiceInterface);
        return serverOptions.executor() == RpcOptions.DefaultThreadExecutorFactory.class;
    }

    /**
     * Options come from the first service interface given to the constructor, as
     * {@link RpcCore#getOptions} reads them for the component's first interface.
     */
    private static <T> RpcOptions.ServerOptions getServerOptions(Class<T> serviceInterface) {
        RpcOptions.ServerOptions options = serviceInterface.getAnnotation(RpcOptions.ServerOptions.class);
        return options == null ? RpcOptions.class.getAnnotation(RpcOptions.ServerOptions.class) : options;
    }
}
