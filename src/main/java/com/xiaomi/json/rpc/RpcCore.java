/*
 * Reads the RPC metadata that service classes and interfaces carry as runtime annotations and
 * turns it into plain values. These values are a ServiceComponent that identifies a service, the
 * factory classes for invoker, executor, context and transport, the service type, the per-method
 * timeout and call mode, and option annotations. Every lookup uses reflection at call time, so the
 * annotations need RUNTIME retention to be seen. getServiceComponent builds a ServiceName from the
 * package and name, then adds a handle name and the interfaces. The factory helpers read a
 * factoryClass() member by reflection, so one code path serves the Invoker, Executor, Context and
 * Transport annotations.
 */
package com.xiaomi.json.rpc;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Java Remote Procedure Call Core
 */
public final class RpcCore {

    /**
     * Holds only static helpers and nested types; the private constructor stops instantiation.
     */
    private RpcCore() {}

    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Service {
        /**
         * service in which application name
         * @return app name
         */
        String packageName() default "";

        /**
         * service interface, support multi interface
         * @return service interface
         */
        Class<?>[] interfaces();

        /**
         * singleton instance name under the same application
         * @return name to distinguish a unique singleton instance
         */
        String name() default "";

        /**
         * singleton instance handler under the same application and same name, default is empty,
         * which takes the simple name of the annotated interface
         * @return handle name to distinguish a unique singleton instance
         */
        String handleName() default "";
    }

    /**
     * Identifies a service by a package and name pair. Both are required and non-empty, and
     * equality and hashing use only these two strings, so instances work as map keys.
     */
    public static final class ServiceName {
        private final String mPackageName;
        private final String mName;

        public ServiceName(String packageName, String name) {
            // requireNonNull runs before the emptiness checks, so null gives NullPointerException
            // and an empty string gives IllegalArgumentException.
            mPackageName = Objects.requireNonNull(packageName);
            mName = Objects.requireNonNull(name);
            if (packageName.isEmpty()) {
                throw new IllegalArgumentException("packageName must not be empty");
            }
            if (name.isEmpty()) {
                throw new IllegalArgumentException("service name must not be empty");
            }
        }

        public String getPackageName() {
            return mPackageName;
        }

        public String getName() {
            return mName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ServiceName that = (ServiceName) o;
            return getPackageName().equals(that.getPackageName()) &&
                    getName().equals(that.getName());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getPackageName(), getName());
        }
    }

    /**
     * Gives the full identity of one service handler: its service name, a handle name and the
     * interfaces it exposes. Equality compares the interfaces element by element and in order, so
     * the same interfaces listed in a different order give unequal components.
     */
    public static final class ServiceComponent<T> {
        private final ServiceName mServiceName;
        private final String mHandleName;
        private final Class<T>[] mServiceInterfaces;

        @SafeVarargs
        public ServiceComponent(ServiceName serviceName, String handleName, Class<T>... serviceInterfaces) {
            mServiceName = Objects.requireNonNull(serviceName);
            mHandleName = Objects.requireNonNull(handleName);
            mServiceInterfaces = Objects.requireNonNull(serviceInterfaces);
            if (handleName.isEmpty()) {
                throw new IllegalArgumentException("handle name must not be empty");
            }
            // At least one interface is required; getOptions reads element 0 as the primary
            // interface and relies on this check.
            if (serviceInterfaces.length == 0) {
                throw new IllegalArgumentException("service interface is empty");
            }
        }

        public ServiceName getServiceName() {
            return mServiceName;
        }

        public String getHandleName() {
            return mHandleName;
        }

        public Class<T>[] getServiceInterfaces() {
            return mServiceInterfaces;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ServiceComponent<?> that = (ServiceComponent<?>) o;
            return getServiceName().equals(that.getServiceName()) &&
                    getHandleName().equals(that.getHandleName()) &&
                    Arrays.equals(getServiceInterfaces(), that.getServiceInterfaces());
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(getServiceName(), getHandleName());
            // Arrays.hashCode pairs with the Arrays.equals used in equals, so equal components
            // always get equal hashes.
            result = 31 * result + Arrays.hashCode(getServiceInterfaces());
            return result;
        }
    }

    /**
     * Builds the component from the Service annotation on clazz; a missing annotation fails with
     * NullPointerException and the message below. An empty handleName falls back to the simple
     * name of clazz, so a class FooImpl with no handleName gets the handle FooImpl. The raw
     * constructor call lets interfaces of different types share one Class<T>[] array, which is why
     * the cast is unchecked.
     */
    public static <T> ServiceComponent<T> getServiceComponent(Class<?> clazz) {
        Objects.requireNonNull(clazz);
        Service service = clazz.getAnnotation(Service.class);
        Objects.requireNonNull(service, "not found service annotation");
        ServiceName serviceName = new ServiceName(service.packageName(), service.name());
        String handleName = service.handleName().isEmpty() ? clazz.getSimpleName() : service.handleName();
        @SuppressWarnings({"unchecked", "rawtypes"})
        ServiceComponent<T> serviceComponent = new ServiceComponent(serviceName,
                handleName, service.interfaces());
        return serviceComponent;
    }

    /**
     * Returns the factory class that annotationClass names on serviceInterface, or null when that
     * annotation is absent so the caller can fall back to a default. The annotation type must
     * declare a factoryClass() member, otherwise getMethod throws NoSuchMethodException; Invoker,
     * Executor, Context and Transport all declare it.
     */
    public static <T, A extends Annotation, F> Class<F> getFactoryClass(Class<T> serviceInterface,
            Class<A> annotationClass) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Objects.requireNonNull(serviceInterface);
        Objects.requireNonNull(annotationClass);
        A annotation = serviceInterface.getAnnotation(annotationClass);
        if (annotation == null) {
            return null;
        }
        // factory annotations expose their factory through a factoryClass() member
        Method factoryMethod = annotationClass.getMethod("factoryClass");
        @SuppressWarnings("unchecked")
        Class<F> factoryClass = (Class<F>) factoryMethod.invoke(annotation);
        return factoryClass;
    }

    /**
     * Marks a service class as main, subsidiary or callback-only. The MAIN default applies only
     * when the annotation is present.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ServiceType {
        Type type() default Type.MAIN;

        enum Type {
            /**
             * normal service type as service main
             */
            MAIN,
            /**
             * value additional service type as service subsidiary
             */
            SUB,
            /**
             * only be used for callback
             */
            CALLBACK,
        }
    }

    public static <T> ServiceType.Type getServiceType(Class<T> clazz) {
        Objects.requireNonNull(clazz);
        ServiceType serviceType = clazz.getAnnotation(ServiceType.class);
        // Returns null rather than MAIN when the annotation is absent, which keeps "not declared"
        // apart from "declared MAIN".
        return serviceType == null ? null : serviceType.type();
    }

    /**
     * Gives the timeout for a remote call, placed on a method or its declaring type. The default
     * of 30 * 1000 in MILLISECONDS is 30 seconds.
     */
    @Inherited
    @Target({ElementType.METHOD, ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface InvokeTimeout {
        long timeout() default 30 * 1000L;
        TimeUnit unit() default TimeUnit.MILLISECONDS;
    }

    public static long getInvokeTimeout(Method method) {
        Objects.requireNonNull(method);
        InvokeTimeout methodTimeout = method.getAnnotation(InvokeTimeout.class);
        if (methodTimeout == null) {
            // getDeclaringClass is the type that declares the method, so for a method declared in
            // an interface, the interface is checked and not the implementing class.
            methodTimeout = method.getDeclaringClass().getAnnotation(InvokeTimeout.class);
        }
        return methodTimeout == null ? 30 * 1000L : methodTimeout.unit().toMillis(methodTimeout.timeout());
    }

    /**
     * Sets the call mode of a remote method; getInvokeType reads it only from the method itself,
     * never from its class.
     */
    @Inherited
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface InvokeType {
        /**
         * API return type
         */
        Type type() default Type.SYNC;

        /**
         * INVOKE_TYPE enum
         */
        enum Type {
            /**
             * synchronous
             */
            SYNC,
            /**
             * asynchronous
             */
            ASYNC,
            /**
             * oneway
             */
            ONE_WAY
        }
    }

    public static InvokeType.Type getInvokeType(Method method) {
        Objects.requireNonNull(method);
        InvokeType invokeType = method.getAnnotation(InvokeType.class);
        // An unannotated method is treated as SYNC, the same value as the annotation's own
        // default.
        return invokeType == null ? InvokeType.Type.SYNC : invokeType.type();
    }

    /**
     * Looks up an option annotation, such as ClientOptions or RetryPolicy, on the component's
     * first interface only. When it is absent there, the copy placed on RpcOptions itself is
     * returned, which carries every default value. For an annotation type that RpcOptions does not
     * carry, that fallback yields null.
     */
    public static <T, A extends Annotation> A getOptions(ServiceComponent<T> component, Class<A> annotationClass) {
        Objects.requireNonNull(component);
        Objects.requireNonNull(annotationClass);
        // Index 0 is always valid because ServiceComponent rejects an empty interface array.
        A options = component.getServiceInterfaces()[0].getAnnotation(annotationClass);
        // fall back to the defaults declared on RpcOptions
        return options == null ? RpcOptions.class.getAnnotation(annotationClass) : options;
    }

    /**
     * Creates invokers; RpcFactory finds the implementing class through the Invoker annotation and
     * instantiates it by reflection.
     */
    @FunctionalInterface
    interface RpcInvokerFactory {
        /**
         * create a new invoker instance
         * @return invoker
         */
        RpcInvoker newInvoker();
    }

    /**
     * Names the invoker factory for a service interface; getFactoryClass reads it by calling
     * factoryClass() by name.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Invoker {
        /**
         * RPC invoker factory class
         * @return factory class
         */
        Class<? extends RpcInvokerFactory> factoryClass();
    }

    /**
     * Client-side contract: getService yields an object of the service type T for a component over
     * a given transport.
     */
    interface RpcInvoker {
        <T> T getService(ServiceComponent<T> serviceComponent, RpcTransport rpcTransport);
        void setRpcContextHolder(RpcContext.RpcContextHolder holder);
        void release();
    }

    /**
     * Builds an RpcContext from the transport context of one exchange.
     */
    @FunctionalInterface
    interface RpcContextFactory {
        RpcContext newContext(RpcTransport.TransportContext context);
    }

    /**
     * Names the RpcContextFactory to use; the default declared on RpcFactory wraps the transport
     * context in a JsonRpcContext.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Context {
        Class<? extends RpcContextFactory> factoryClass();
    }

    /**
     * Names the RpcTransport.Factory that opens the client and server transports for a service.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Transport {
        Class<? extends RpcTransport.Factory> factoryClass();
    }

    @FunctionalInterface
    interface RpcExecutorFactory {
        /**
         * create a new executor instance
         * @return executor
         */
        RpcExecutor newExecutor();
    }

    /**
     * Names the executor factory for a service interface, read the same way as Invoker.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Executor {
        /**
         * RPC executor factory class
         * @return factory class
         */
        Class<? extends RpcExecutorFactory> factoryClass();
    }

    /**
     * Server-side contract: addHandler registers a service implementation under its component,
     * execute works with a transport and context holder, and shutdown ends the executor.
     */
    interface RpcExecutor {
        <T> void addHandler(ServiceComponent<T> serviceComponent, T service);
        void execute(RpcTransport rpcTransport, RpcContext.RpcContextHolder holder);
        void shutdown();
    }

}
