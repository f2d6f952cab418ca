/*
 * Runs an RpcManager over real loopback sockets, with one process acting as both server and
 * client. It checks binding, calls, callbacks, error codes, futures, one-way calls and connection
 * notices. setUp points the local device and the "pad" peer at one free port and "watch" at
 * another where nothing listens, then starts the echo service. Each bind pushes its unbind onto
 * the front of the cleanup deque, ahead of the service stop, so tearDown unbinds clients before it
 * stops services. Every manager call goes through off, which runs it on a worker thread and
 * rethrows the worker's own exception.
 */
package com.xiaomi.json.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonParser;
import com.xiaomi.continuity.universal.ErrorCodeInfoManager;
import com.xiaomi.json.rpc.common.JsonRpcClientException;
import com.xiaomi.json.rpc.common.JsonRpcException;
import com.xiaomi.json.rpc.common.JsonRpcRemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One process is both ends: this device "phone" publishes the service on its loopback port, and
 * the peer "pad" that it binds is set to that same port. "watch" is a peer where nothing listens.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcManagerTest {
    /**
     * All services here share this package name; the service name and handle name tell them apart.
     */
    static final String PKG = "com.miui.audiomonitor";
    /**
     * Static and never shut down, so its threads are shared by every test; a cached pool starts a
     * new thread whenever the earlier ones are busy.
     */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    /**
     * Handle "Echo" at version "2"; the version reaches the client in the connection extras, which
     * bind stores in version.
     */
    @RpcCore.Service(packageName = PKG, name = "echo", handleName = "Echo", interfaces = EchoService.class)
    @RpcOptions.ServiceVersion(version = "2")
    public interface EchoService {
        String echo(String text, int times);

        int fail(int code);

        int count(List<String> items);

        /**
         * The handler's future fails after the call has already returned, so the error has to
         * travel as the outcome of the future rather than of the call.
         */
        CompletableFuture<Integer> failLater(int code);

        Future<String> later(String text);

        /**
         * Takes a callback-typed interface, so the peer gets something it can call back through.
         */
        void listen(Listener listener);

        /**
         * One-way, so the caller returns without waiting for the handler; the handler blocks on
         * the gate, and oneWayCallDoesNotWaitForTheHandler depends on that.
         */
        @RpcCore.InvokeType(type = RpcCore.InvokeType.Type.ONE_WAY)
        void note(String text);
    }

    /**
     * Same service name as EchoService but its own handle name, and marked as a callback so it can
     * be passed as an argument to listen.
     */
    @RpcCore.Service(packageName = PKG, name = "echo", handleName = "Listener", interfaces = Listener.class)
    @RpcCore.ServiceType(type = RpcCore.ServiceType.Type.CALLBACK)
    public interface Listener {
        void on(String text);
    }

    /** The same service as a peer of another version sees it. */
    @RpcCore.Service(packageName = PKG, name = "echo", handleName = "Echo", interfaces = OtherEcho.class)
    public interface OtherEcho {
        /**
         * The second argument is a String where the handler takes an int; the server answers with
         * -32600.
         */
        String echo(String text, String times);

        /**
         * The handler has no such method; calls get -32601.
         */
        void gone();

        /**
         * Passes a plain object instead of a Listener; the server answers with -32602.
         */
        void listen(Ref listener);
    }

    /** A second service that leaves the handle name at its default. */
    @RpcCore.Service(packageName = PKG, name = "plain", interfaces = PlainService.class)
    public interface PlainService {
        String greet(String name);
    }

    /**
     * Carries package, service and handle names that no started service uses.
     */
    public static class Ref {
        String packageName = "other";
        String name = "other";
        String handleName = "Other";
    }

    /**
     * The served handler: gate holds note back so the test can show the caller returned first, and
     * notes collects what note received.
     */
    static class EchoImpl implements EchoService {
        final CountDownLatch gate = new CountDownLatch(1);
        final BlockingQueue<String> notes = new LinkedBlockingQueue<>();

        @Override
        public String echo(String text, int times) {
            return text.repeat(times);
        }

        @Override
        public int fail(int code) {
            // The code, message and data given here are exactly what the caller's exception must
            // carry.
            throw new JsonRpcRemoteException(code, "refused", "by handler");
        }

        @Override
        public int count(List<String> items) {
            return items.size();
        }

        @Override
        public CompletableFuture<Integer> failLater(int code) {
            // supplyAsync completes the future exceptionally with the thrown exception as the
            // cause, and the caller must still see code 42.
            return CompletableFuture.supplyAsync(() -> fail(code));
        }

        @Override
        public Future<String> later(String text) {
            return CompletableFuture.completedFuture(text);
        }

        @Override
        public void listen(Listener listener) {
            // The request attribute "device_id" names the calling device; bound from this process
            // it is "phone", so the callback text is "hello phone".
            listener.on("hello " + RpcManager.getRpcContext().getRequest().getAttribute("device_id"));
        }

        @Override
        public void note(String text) {
            try {
                // Waits at most 10 seconds; tearDown counts the gate down, so a blocked note
                // returns once the test ends.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still records the note.
                Thread.currentThread().interrupt();
            }
            notes.add(text);
        }
    }

    /**
     * A fresh handler per test, started in setUp and stopped by the last cleanup entry.
     */
    private final EchoImpl impl = new EchoImpl();
    /**
     * Connection notices as "connected <device>" or "disconnected <device>", in the order they
     * arrive.
     */
    private final BlockingQueue<String> clients = new LinkedBlockingQueue<>();
    /**
     * Undo steps that tearDown runs front to back; binds add theirs at the front and service stops
     * at the back.
     */
    private final Deque<Callable<Object>> cleanup = new ArrayDeque<>();
    private RpcManager manager;
    /**
     * Written by the connect callback on another thread, hence volatile.
     */
    private volatile String version;
    /**
     * The full peer list, kept so a test that narrows the property can put it back.
     */
    private String peers;

    @Before
    public void setUp() throws Throwable {
        int port = freePort();
        // The local device "phone" listens on this port, and "pad" is given the same port, so
        // binding "pad" reaches this process's own service.
        ShadowSystemProperties.override("continuity.device", "phone:1:" + port);
        // freePort releases its socket at once, so nothing listens on watch's port and connecting
        // there fails.
        peers = "pad:2:" + port + ",watch:2:" + freePort();
        ShadowSystemProperties.override("continuity.peers", peers);
        manager = RpcManager.getInstance(RuntimeEnvironment.getApplication());
        RpcManager.ClientConnectionListener listener = new RpcManager.FunctionClientConnectionListener()
                .setOnRpcClientConnectedListener((clientId, deviceId) -> clients.add("connected " + deviceId))
                .setOnRpcClientDisconnectedListener((clientId, deviceId) -> clients.add("disconnected " + deviceId));
        // The callback given as the second argument does nothing here.
        off(() -> {
            manager.startService(impl, service -> { }, listener);
            return null;
        });
        cleanup.add(() -> {
            manager.stopService(impl);
            return null;
        });
    }

    @After
    public void tearDown() throws Throwable {
        // Frees any note handler still waiting on the gate before the unbinds and stops run.
        impl.gate.countDown();
        // Each step is tried on its own, so one that the test already undid does not skip the
        // rest.
        for (Callable<Object> step : cleanup) {
            try {
                off(step);
            } catch (JsonRpcException done) {
                // already unbound or stopped by the test
            }
        }
    }

    @Test
    public void startedServiceServesClientsUntilStopped() throws Throwable {
        CompletableFuture<String> disconnected = new CompletableFuture<>();
        EchoService echo = bind("pad", EchoService.class, disconnected);
        // The service listener names the connecting client's device, which is "phone" here, not
        // "pad".
        assertEquals("connected phone", clients.poll(5, TimeUnit.SECONDS));
        // A second start while the first is running is refused with exactly this message.
        JsonRpcException again = assertThrows(JsonRpcException.class, () -> off(() -> {
            manager.startService(new EchoImpl(), service -> { }, new RpcManager.ClientConnectionListener() { });
            return null;
        }));
        assertEquals("service has already started", again.getMessage());

        off(() -> {
            manager.stopService(impl);
            return null;
        });
        // Stopping the service drops the client, and its disconnect callback completes with the
        // peer id "pad".
        assertEquals("pad", disconnected.get(5, TimeUnit.SECONDS));
        // The proxy still exists, but calls through it now fail on the client side.
        assertThrows(JsonRpcClientException.class, () -> off(() -> echo.echo("a", 1)));
    }

    @Test
    public void bindConnectsToThePeerOrReportsTheFailure() throws Throwable {
        bind("pad", EchoService.class, new CompletableFuture<>());
        // Comes from the ServiceVersion annotation on EchoService, through the connection extras.
        assertEquals("2", version);
        assertEquals("connected phone", clients.poll(5, TimeUnit.SECONDS));
        // removeFirst takes the unbind that bind just pushed, so running it now makes the service
        // listener report the disconnect, and only the stop is left for tearDown.
        off(cleanup.removeFirst());
        assertEquals("disconnected phone", clients.poll(5, TimeUnit.SECONDS));

        // Nothing listens on watch's port; the failure callback turns the code into a
        // JsonRpcRemoteException, and connected.get wraps it in an ExecutionException.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> bind("watch", EchoService.class, new CompletableFuture<>()));
        assertEquals(ErrorCodeInfoManager.CONNECT_FAILED, ((JsonRpcRemoteException) failed.getCause()).getCode().intValue());
    }

    @Test
    public void callsRunOnThePeerAndCallbacksCallBack() throws Throwable {
        EchoService echo = bind("pad", EchoService.class, new CompletableFuture<>());
        assertEquals("ababab", off(() -> echo.echo("ab", 3)));
        // A thread-safe list, because the callback may add to it from a thread other than the
        // test's.
        List<String> heard = new CopyOnWriteArrayList<>();
        off(() -> {
            // The method reference becomes the Listener; the assertion right after expects the
            // callback to have arrived by the time listen returns.
            echo.listen(heard::add);
            return null;
        });
        assertEquals(List.of("hello phone"), heard);
    }

    @Test
    public void errorsReachTheCallerWithTheirCodes() throws Throwable {
        EchoService echo = bind("pad", EchoService.class, new CompletableFuture<>());
        JsonRpcRemoteException own = assertThrows(JsonRpcRemoteException.class, () -> off(() -> echo.fail(42)));
        assertEquals(42, own.getCode().intValue());
        assertEquals("refused", own.getMsg());
        assertEquals("by handler", own.getData());

        OtherEcho other = bind("pad", OtherEcho.class, new CompletableFuture<>());
        assertEquals(-32600, code(() -> other.echo("ab", "three")));
        assertEquals(-32601, code(() -> {
            other.gone();
            return null;
        }));
        assertEquals(-32602, code(() -> {
            other.listen(new Ref());
            return null;
        }));
    }

    @Test
    public void anAsyncHandlersErrorReachesTheCallerWithItsCode() throws Throwable {
        EchoService echo = bind("pad", EchoService.class, new CompletableFuture<>());
        // The call returns a future at once; the error shows only when the future is read.
        CompletableFuture<Integer> later = off(() -> echo.failLater(42));
        ExecutionException failed = assertThrows(ExecutionException.class, () -> later.get(5, TimeUnit.SECONDS));
        assertEquals(42, ((JsonRpcRemoteException) failed.getCause()).getCode().intValue());
    }

    @Test
    public void aMethodDeclaringAFutureGetsAFuture() throws Throwable {
        EchoService echo = bind("pad", EchoService.class, new CompletableFuture<>());
        assertEquals("ab", off(() -> echo.later("ab")).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void anEmptyListReachesTheHandlerAsAnEmptyList() throws Throwable {
        EchoService echo = bind("pad", EchoService.class, new CompletableFuture<>());
        // The handler must get a real empty list so that size() gives 0; the cast unboxes the
        // Integer that off returns.
        assertEquals(0, (int) off(() -> echo.count(List.of())));
    }

    @Test
    public void aReplyThatArrivesWhileTheRequestIsSentIsNotLost() throws Throwable {
        // A transport that answers from inside send itself, with the request's id and the result
        // "ok", before send returns. The invoker must already be waiting for that id when it
        // sends.
        RpcTransport repliesAtOnce = new RpcTransport() {
            private TransportReceiver mReceiver;

            @Override
            public void receive(TransportReceiver receiver) {
                mReceiver = receiver;
            }

            @Override
            public void send(byte[] data) {
                // The id is read from the outgoing JSON so the reply matches the pending request.
                int id = JsonParser.parseString(new String(data)).getAsJsonObject().get("id").getAsInt();
                mReceiver.onReceiveData(("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":\"ok\"}").getBytes(),
                        new TransportContext() {
                            @Override
                            public <T> T getAttribute(String key) {
                                // The reply carries no attributes.
                                return null;
                            }
                        });
            }

            @Override
            public void send(byte[] data, TransportContext context) {
                send(data);
            }

            @Override
            public boolean isClosed() {
                return false;
            }
        };
        // Builds the proxy straight on this transport, with no RpcManager and no sockets.
        EchoService echo = new JsonRpcInvoker().getService(RpcCore.getServiceComponent(EchoService.class), repliesAtOnce);
        assertEquals("ok", off(() -> echo.echo("a", 1)));
    }

    @Test
    public void oneWayCallDoesNotWaitForTheHandler() throws Throwable {
        EchoService echo = bind("pad", EchoService.class, new CompletableFuture<>());
        off(() -> {
            echo.note("n");
            return null;
        });
        // The gate opens only after note has returned, so a call that waited for the handler could
        // not have got past off before this line.
        impl.gate.countDown();
        assertEquals("n", impl.notes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aServiceWithTheDefaultHandleNameServesCalls() throws Throwable {
        // A lambda implements the single-method interface; greet answers with the name it was
        // given.
        PlainService plain = name -> "hello " + name;
        off(() -> {
            manager.startService(plain, service -> { }, new RpcManager.ClientConnectionListener() { });
            return null;
        });
        // Added at the back, so it runs after the echo service's stop.
        cleanup.add(() -> {
            manager.stopService(plain);
            return null;
        });
        PlainService remote = bind("pad", PlainService.class, new CompletableFuture<>());
        assertEquals("hello pad", off(() -> remote.greet("pad")));
    }

    @Test
    public void aHandlerThatInheritsItsServiceInterfaceServesCalls() throws Throwable {
        // removeLast takes the setUp stop of impl, the only entry so far, and runs it now, so
        // EchoService can be started again with another handler.
        off(cleanup.removeLast());
        off(() -> {
            // An anonymous subclass of EchoImpl, so EchoService is only an inherited interface of
            // the handler's class. The component is given explicitly, and stopService takes the
            // interface.
            manager.startService(RpcCore.getServiceComponent(EchoService.class), new EchoImpl() { },
                    service -> { }, new RpcManager.ClientConnectionListener() { });
            return null;
        });
        cleanup.add(() -> {
            manager.stopService(EchoService.class);
            return null;
        });
        EchoService echo = bind("pad", EchoService.class, new CompletableFuture<>());
        assertEquals("ab", off(() -> echo.echo("ab", 1)));
    }

    @Test
    public void aConnectionThatUnbindsOnConnectLeavesTheOthersNotified() throws Throwable {
        // "pad" is out of the setting until both connections wait on the first retry (1 s later).
        ShadowSystemProperties.override("continuity.peers", "watch:2:" + freePort());
        RpcManager.ServiceConnection<EchoService> leaving = new RpcManager.ServiceConnection<EchoService>() {
            @Override
            public void onServiceConnected(String deviceId, RpcCore.ServiceComponent<EchoService> component,
                                           EchoService service) {
                // The connection unbinds itself from inside its own connect callback, while the
                // other connection is still waiting to be told.
                try {
                    manager.unbindService(deviceId, component, this);
                } catch (Exception e) {
                    // Wrapped because the callback cannot throw checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        };
        CompletableFuture<EchoService> connected = new CompletableFuture<>();
        RpcManager.FunctionServiceConnection<EchoService> staying = new RpcManager.FunctionServiceConnection<EchoService>()
                .setOnServiceConnectedCallback2((device, component, service, extras) -> connected.complete(service));
        off(() -> {
            manager.bindService("pad", EchoService.class, leaving);
            manager.bindService("pad", EchoService.class, staying);
            return null;
        });
        // Only staying needs an unbind; leaving has already removed itself.
        cleanup.addFirst(() -> {
            manager.unbindService("pad", EchoService.class, staying);
            return null;
        });
        // Puts pad back before the retry, so staying can connect when the retry runs.
        ShadowSystemProperties.override("continuity.peers", peers);
        assertEquals("ab", off(() -> connected.get(5, TimeUnit.SECONDS).echo("ab", 1)));
    }

    /**
     * Binds and waits up to 10 s for the connect or failure callback. On success it stores the
     * version extra, pushes its unbind to the front of cleanup and returns the proxy. A failure
     * leaves nothing in cleanup, because the entry is added only after get returns.
     */
    private <T> T bind(String deviceId, Class<T> type, CompletableFuture<String> disconnected) throws Throwable {
        CompletableFuture<T> connected = new CompletableFuture<>();
        RpcManager.FunctionServiceConnection<T> connection = new RpcManager.FunctionServiceConnection<T>()
                .setOnServiceConnectedCallback2((device, component, service, extras) -> {
                    version = extras.get(RpcManager.ConnectionExtras.KEY_VERSION);
                    connected.complete(service);
                })
                .setOnServiceConnectFailedCallback((device, component, code, reason) ->
                        connected.completeExceptionally(new JsonRpcRemoteException(code, reason, null)))
                .setOnServiceDisconnectedCallback((device, component) -> disconnected.complete(device));
        off(() -> {
            manager.bindService(deviceId, type, connection);
            return null;
        });
        T service = connected.get(10, TimeUnit.SECONDS);
        cleanup.addFirst(() -> {
            manager.unbindService(deviceId, type, connection);
            return null;
        });
        return service;
    }

    private static int code(Callable<?> call) {
        // Runs the call off the main thread and returns the code of the JsonRpcRemoteException
        // that it must throw.
        return assertThrows(JsonRpcRemoteException.class, () -> off(call)).getCode();
    }

    /** Calls and binds must not run on the main thread, which the test runs on. */
    private static <T> T off(Callable<T> call) throws Throwable {
        try {
            // Blocks at most 10 s; past that, a TimeoutException is thrown.
            return WORKER.submit(call).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the exception so callers and assertThrows see the call's own exception type.
            throw e.getCause();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free loopback port; the socket closes on return, so the
        // port is free but nothing holds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
