/*
 * Describes how a service connects and behaves in two forms: a small key-value store through
 * putOption and getOption, and runtime annotations holding client, server, version and retry
 * settings. The interface annotates itself with ClientOptions, ServerOptions, ServiceVersion and
 * RetryPolicy, so RpcCore.getOptions can fall back to these copies and get every default when a
 * service interface declares none. Annotation members name implementation classes for suppliers,
 * overwrites, confirmations, executors and medium configuration, each with a Default class that
 * returns null, accepts, or builds a plain value. TrustLevel and ConnectionMediumType map
 * constants to integer codes and back through valueOf(int).
 */
package com.xiaomi.json.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RpcOptions.ClientOptions
@RpcOptions.ServerOptions
@RpcOptions.ServiceVersion
@RpcOptions.RetryPolicy
public interface RpcOptions {
    <V> void putOption(String key, V option);
    <V> Optional<V> getOption(String key);

    String KEY_ANNOTATION_OPTIONS = "annotation_options";
    String KEY_SERVICE_VERSION = "service_version";
    String KEY_CONNECTION_TRUST_LEVEL = "connection_trust_level";
    String KEY_CONNECTION_MEDIUM_TYPE = "connection_medium_type";

	/**
     * CONNECTION_TIMEOUT: Maximum time to wait when a connection is initiated, in milliseconds.
     *
     * RESULT_WAIT_TIMEOUT: Maximum time to wait for the result of a method call, in milliseconds.
     *
     * SERVICE_KEEP_ALIVE_TIME: Time the service is kept alive, in seconds.
     */
    long CONNECTION_TIMEOUT = 15000L;

    /**
     * 1. retry maxAttempts times when the request eventual result is failure.<br>
     * 2. retry delay time between the two requests, Defaults to 1.
     *
     * <p>Default configuration for {@link RetryPolicy}.
     * <ul>
     *     <li>Default {@linkplain #MAX_ATTEMPTS} times if not specific max.</li>
     *     <li>Default {@link #ATTEMPT_DELAY} delay time if not specific delay value</li>
     * </ul>
     * </p>
     */
    int MAX_ATTEMPTS = 3;
    /**
     * Read with the RetryPolicy default unit of SECONDS, this gives one second between attempts.
     */
    long ATTEMPT_DELAY = 1;
    /**
     * 30 seconds converted to milliseconds, which is 30000.
     */
    long RESULT_WAIT_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
    // in seconds
    long SERVICE_KEEP_ALIVE_TIME = 15L;

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
    @interface ServiceVersion {
        /**
         * provide current service version, default is empty
         * @return current version
         */
        String version() default "";
    }

    /**
     * The defaults give 3 attempts with a 1-second delay. delay and unit are read together, so
     * delay = 500 with unit = MILLISECONDS means half a second.
     */
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
    @interface RetryPolicy {
        /**
         * max number of attempts invoke the interface method
         * @return methods count
         */
        int maxAttempts() default MAX_ATTEMPTS;

        /**
         * invoke interface method delay time
         * @return attempt delay time value
         */
        long delay() default ATTEMPT_DELAY;

        /**
         * invoke interface method delay time unit
         * @return time unit
         */
        TimeUnit unit() default TimeUnit.SECONDS;

        boolean flag() default true;
    }

    /**
     * ClientOptions
     */
    @FunctionalInterface
    interface ClientExtrasSupplier {
        /**
         * return the client supplier extras
         * @param context   transport context set before connect
         * @param device deviceId
         * @param <C> transportContext type
         * @return the client supplier extras object wrapper
         */
        <C> ClientExtras<C> getExtras(C context, String device);
    }

    /**
     * Pairs a user data string with typed extras returned by a ClientExtrasSupplier; either may be
     * null.
     */
    final class ClientExtras<E> {
        private final String mUserData;
        private final E mExtras;

        public ClientExtras(String userData, E extras) {
            mUserData = userData;
            mExtras = extras;
        }

        public String getUserData() {
            return mUserData;
        }

        public E getExtras() {
            return mExtras;
        }
    }

    /**
     * Returns null instead of a ClientExtras for every context and device, so code reading a
     * supplier's result has to allow for null.
     */
    final class DefaultClientExtrasSupplier implements ClientExtrasSupplier {
        @Override
        public <C> ClientExtras<C> getExtras(C context, String device) {
            return null;
        }
    }

    @FunctionalInterface
    interface ClientPackageOverwrite {
        /**
         * return service package, get server service's package.
         * @param device device id.
         * @param context transport context set before connect.
         * @param <C>     TransportContext type, same from  ServerExtrasSupplier's TransportContext.
         * @return overwrite package name.
         */
        <C> String overwritePackage(String device, C context);
    }

    /**
     * Returns null for every device and context, so the default supplies no package name.
     */
    final class DefaultClientPackageOverwrite implements ClientPackageOverwrite {
        @Override
        public <C> String overwritePackage(String device, C context) {
            return null;
        }
    }

    /**
     * ServerOptions
     */
    @FunctionalInterface
    interface ServerExtrasSupplier {
        /**
         * return the server supplier extras
         * @param transportContext transport context
         * @param <C> transportContext type
         * @return the server supplier extras object wrapper
         */
        <C> ServerExtras<C> getExtras(C transportContext);
    }

    /**
     * Returns null instead of a ServerExtras for every transport context.
     */
    final class DefaultServerExtrasSupplier implements ServerExtrasSupplier {
        @Override
        public <C> ServerExtras<C> getExtras(C transportContext) {
            return null;
        }
    }

    /**
     * Wraps typed extras from a ServerExtrasSupplier; the value may be null.
     */
    final class ServerExtras<E> {
        private final E mExtras;

        public ServerExtras(E extras) {
            mExtras = extras;
        }

        public E getExtras() {
            return mExtras;
        }
    }

    @FunctionalInterface
    interface ServerPackageOverwrite {
        /**
         * return service package, add published service to this package.
         * @param transportContext transport context
         * @param <C> transportContext type
         * @return overwrite package name
         */
        <C> String overwritePackage(C transportContext);
    }

    /**
     * Returns null for every transport context, so the default supplies no package name.
     */
    final class DefaultServerPackageOverwrite implements ServerPackageOverwrite {
        @Override
        public <C> String overwritePackage(C transportContext) {
            return null;
        }
    }

    /**
     * Receives the outcome of a trust confirmation as an int code, where 0 means accepted. The
     * deprecated boolean form forwards to the int form, turning true into 0 and false into 1, so
     * an implementation only has to write onResult(int).
     */
    interface ConfirmResultCallback {
        /**
         * notify this request negotiator's result, use {@link #onResult(int)} instead<br/>
         *
         * accepted maps to 0, rejected maps to 1<br/>
         *
         * @param accept negotiate's result flag
         */
        @Deprecated
        default void onResult(boolean accept) { onResult(!accept ? 1 : 0); }

        /**
         * notify this request negotiator's result
         * @param result result code, 0 means accepted
         */
        void onResult(int result);
    }

    /**
     * Reports its decision through the callback rather than a return value, so an implementation
     * may answer later, for example from another thread.
     */
    @FunctionalInterface
    interface TrustedConfirmation {
        /**
         * trusted confirm with extras, the result is reported through the callback<br/>
         *
         * @param transportContext transport context
         * @param device device identity
         * @param serviceName service info
         * @param extras confirmation info
         * @param confirmResultCallback when negotiate done, must quick to call this method
         * @param <C> transportContext type
         * @param <N> serviceName type
         * @param <E> confirmation info type
         */
        <C, N, E> void confirm(C transportContext, String device, N serviceName,
                               E extras, ConfirmResultCallback confirmResultCallback);
    }

    /**
     * Accepts every request at once: onResult(true) forwards to onResult(0).
     */
    final class DefaultTrustedConfirmation implements TrustedConfirmation {
        @Override
        public <C, N, E> void confirm(final C transportContext, final String device, final N serviceName,
                                      final E extras, final ConfirmResultCallback confirmResultCallback) {
            confirmResultCallback.onResult(true);
        }
    }

    /**
     * The factory is asked for an executor with the service object whose methods that executor
     * will run.
     */
    @FunctionalInterface
    interface ThreadExecutorFactory {
        /**
         * return the executor for handling the JSON RPC service functional methods.<br/>
         *
         * @param target method invoked object reference
         * @param <T> target's object type which implemented by JSON service interface
         * @return executor to execute the service method invocation<br/>
         */
        <T> Executor newExecutor(T target);
    }

    /**
     * Builds a new single-thread executor on every call; each one runs its tasks one at a time, in
     * submission order, on its own thread.
     */
    final class DefaultThreadExecutorFactory implements ThreadExecutorFactory {

        @Override
        public <T> Executor newExecutor(T target) {
            return Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Client connection settings, read through RpcCore.getOptions. Annotation members cannot hold
     * objects, so suppliers, overwrites, confirmation and medium configuration are named by class,
     * each defaulting to the matching Default class in this interface. The deprecated
     * connectionTimeout defaults to CONNECTION_TIMEOUT, which is 15000 ms.
     */
    @Inherited
    @Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    @interface ClientOptions {
        /**
         * connect target's TrustLevel, Defaults to {@link TrustLevel#SAME_ACCOUNT}
         * @return connect target TrustLevel
         */
        TrustLevel trustLevel() default TrustLevel.SAME_ACCOUNT;

        /**
         * connect target's extras supplier, Defaults to {@link DefaultClientExtrasSupplier}
         * @return supplier instance of {@link ClientExtrasSupplier}
         */
        Class<? extends ClientExtrasSupplier> extrasSupplier() default DefaultClientExtrasSupplier.class;

        /**
         * package name overwrite implementation for client connection depend on server's transport context
         * @return supplier instance of {@link ClientPackageOverwrite}
         */
        Class<? extends ClientPackageOverwrite> packageOverwrite() default DefaultClientPackageOverwrite.class;

        /**
         * connect target's trusted confirmation handler, Defaults to {@link DefaultTrustedConfirmation}
         * @return confirmation instance of {@link TrustedConfirmation}
         */
        Class<? extends TrustedConfirmation> trustedConfirm() default DefaultTrustedConfirmation.class;

        /**
         * medium configuration instance for client connection
         * @return medium configuration instance
         */
        Class<? extends MediumConfiguration> mediumConfiguration() default DefaultMediumConfiguration.class;

        /**
         * connect target's connection medium type
         * Defaults to {@link ConnectionMediumType#NONE}
         * @return connect medium type
         */
        ConnectionMediumType connectionMediaType() default ConnectionMediumType.NONE;

        /**
         * connect to target's timeout, Defaults to {@link RpcOptions#CONNECTION_TIMEOUT}
         * */
        @Deprecated
        long connectionTimeout() default CONNECTION_TIMEOUT;
    }


    /**
     * Server-side settings. keepAlive is off by default, and keepAliveTime is in seconds with a
     * default of SERVICE_KEEP_ALIVE_TIME, which is 15. Method invocations use
     * DefaultThreadExecutorFactory unless executor names another class.
     */
    @Inherited
    @Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    @interface ServerOptions {
        /**
         * trust level required from connecting clients<br/>
         *
         * default is {@link TrustLevel#SAME_ACCOUNT}
         * @return required trust level
         */
        TrustLevel trustLevel() default TrustLevel.SAME_ACCOUNT;

        /**
         * whether the service should be kept alive
         * @return keepalive flag
         */
        boolean keepAlive() default false;

        /**
         * the keepalive time in seconds
         * @return the keepalive time in seconds
         */
        long keepAliveTime() default SERVICE_KEEP_ALIVE_TIME;

        /**
         * service declare extras supplier, Defaults to {@link DefaultServerExtrasSupplier}
         * @return supplier instance of {@link ServerExtrasSupplier}
         */
        Class<? extends ServerExtrasSupplier> extrasSupplier() default DefaultServerExtrasSupplier.class;

        /**
         * package name overwrite for server connection depend on client's transport context
         * @return supplier instance of {@link ServerPackageOverwrite}
         */
        Class<? extends ServerPackageOverwrite> packageOverwrite() default DefaultServerPackageOverwrite.class;

        /**
         * service trusted confirmation,
         * Defaults to {@link DefaultTrustedConfirmation}
         * @return confirmation instance of {@link TrustedConfirmation}
         */
        Class<? extends TrustedConfirmation> trustedConfirm() default DefaultTrustedConfirmation.class;

        /**
         * executor for service method invocation <br/>
         * Defaults to {@link DefaultThreadExecutorFactory}
         * @return executor supplier
         */
        Class<? extends ThreadExecutorFactory> executor() default DefaultThreadExecutorFactory.class;

        /**
         * medium configuration instance for server connection
         * @return medium configuration instance
         */
        Class<? extends MediumConfiguration> mediumConfiguration() default DefaultMediumConfiguration.class;
    }

    /**
     * Stores options in a HashMap; putting the same key twice keeps only the last value.
     */
    final class DefaultRpcOptions  implements RpcOptions {

        private final Map<String, Object> mOptions = new HashMap<>();

        @Override
        public <V> void putOption(String key, V option) {
            mOptions.put(key, option);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> Optional<V> getOption(String key) {
            // The cast to V is unchecked, so asking for the wrong type fails with
            // ClassCastException only where the value is used. A key stored with a null value
            // reads back as Optional.empty, the same as a missing key.
            return Optional.ofNullable((V) mOptions.get(key));
        }
    }

    /**
     * Holds mutable medium settings; a new instance has channel 0 and BLE half-open disabled.
     */
    final class MediumConfig {
        private int mBtChannel = 0;
        private boolean mEnableBleHalfOpen = false;

        public int getBtChannel() {
            return mBtChannel;
        }

        public void setBtChannel(int btChannel) {
            mBtChannel = btChannel;
        }

        public boolean isEnableBleHalfOpen() {
            return mEnableBleHalfOpen;
        }

        public void setEnableBleHalfOpen(boolean enableBleHalfOpen) {
            mEnableBleHalfOpen = enableBleHalfOpen;
        }
    }

    @FunctionalInterface
    interface MediumConfiguration {
        MediumConfig getMediumConfig();
    }

    /**
     * Returns a new MediumConfig on every call, so changing one result never affects the next.
     */
    final class DefaultMediumConfiguration implements MediumConfiguration {
        @Override
        public MediumConfig getMediumConfig() {
            return new MediumConfig();
        }
    }

    /**
     * Trust levels with the integer codes 16, 32, 40 and 48. The codes are all distinct, so
     * valueOf(int) finds at most one match.
     */
    enum TrustLevel {
        SAME_ACCOUNT(16),
        TRUST_GROUP(32),
        TRUST_SHARED(32 + 8),
        EVERY_ONE(32 + 16);

        private final int mLevel;
        TrustLevel(int level) {
            this.mLevel = level;
        }

        public int getLevel() {
            return mLevel;
        }

        /**
         * Overloads the generated valueOf(String) and maps a code back to its constant by linear
         * search. For example, valueOf(40) returns TRUST_SHARED, while a code not in the list,
         * such as 8, throws IllegalArgumentException.
         */
        public static TrustLevel valueOf(int value) {
            for (TrustLevel type : values()) {
                if (type.getLevel() == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("invalid trust level");
        }
    }

    /**
     * Connection media as single-bit codes: 0, 1, 2, 32, 128 and 262144.
     */
    enum ConnectionMediumType {
        NONE(0),
        BLUETOOTH(1),             // BT
        BLE(1 << 1),              // BLE
        P2P(1 << 5),              // p2p
        WLAN(1 << 7),             // wlan
        REMOTE(1 << 18);          // remote

        private final int mType;

        ConnectionMediumType(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }

        /**
         * Matches a code exactly, so a combined mask such as 3, which is BLUETOOTH and BLE
         * together, has no constant and throws IllegalArgumentException, as does any unknown
         * value.
         */
        public static ConnectionMediumType valueOf(int type) {
            for (ConnectionMediumType ct : values()) {
                if (ct.getType() == type) {
                    return ct;
                }
            }
            throw new IllegalArgumentException("invalid connection type");
        }
    }
}
