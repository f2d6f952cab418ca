/*
 * Runs a cast server and a cast client in one process on 127.0.0.1. It checks that frames cross
 * unchanged and in order, and that both sides refuse calls made in the wrong state or with bad
 * arguments. It also checks that setMediaInfo fails when setting one attribute fails. Listener
 * callbacks feed blocking queues that the tests poll with a 5 s timeout, so each event is checked
 * in the order it comes. init runs on a worker through offMain while the test thread keeps the
 * main looper turning.
 */
package com.xiaomi.miplay.mediacastio;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.miui.audiomonitor.host.Host;
import com.xiaomi.miplay.mediacastio.client.MiPlayCastClient;
import com.xiaomi.miplay.mediacastio.client.MiplayCastClientListener;
import com.xiaomi.miplay.mediacastio.client.natives.MiplayCastClientNativeProxy;
import com.xiaomi.miplay.mediacastio.common.MediaData;
import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;
import com.xiaomi.miplay.mediacastio.common.URI;
import com.xiaomi.miplay.mediacastio.server.MiPlayCastServer;
import com.xiaomi.miplay.mediacastio.server.MiplayCastServerListener;
import com.xiaomi.miplay.mediacastio.server.natives.MiplayCastServerNativeProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import com.xiaomi.miplay.mediacastio.client.CastClient;
import com.xiaomi.miplay.mediacastio.server.CastSdk;

/** A cast server and a cast client in one process, over the native stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MiPlayCastTest {
    /**
     * Port 0 here; the server reports the port it actually uses through onStarted.
     */
    private static final URI LOCAL = new URI(1, "127.0.0.1:0");
    /**
     * The attribute key the replacement proxies refuse; every other key passes through to the
     * original proxy.
     */
    private static final int USE_ENCRYPT = 3145730;

    /**
     * A single worker, shut down with interruption after each test, so a stuck init does not
     * outlive it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds both the Integer port from onStarted and the string "connected", hence the Object
     * type.
     */
    private final BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> clientEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<MediaData> received = new LinkedBlockingQueue<>();
    private Application app;

    private final MiplayCastServerListener serverListener = new MiplayCastServerListener() {
        @Override
        public void onStarted(int port) {
            serverEvents.add(port);
        }

        @Override
        public void onConnected() {
            serverEvents.add("connected");
        }
    };

    private final MiplayCastClientListener clientListener = new MiplayCastClientListener() {
        @Override
        public void onConnected() {
            clientEvents.add("connected");
        }

        @Override
        public void onDisconnected() {
            clientEvents.add("disconnected");
        }

        @Override
        public void onReceiveData(MediaData data) {
            received.add(data);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.installApps(app);
    }

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    /** Runs an init off the main thread, as the app does, while the main looper delivers the bind. */
    private <T> T offMain(Callable<T> call) throws Exception {
        // Blocking on get here would stall the very looper this thread drives, so the loop idles
        // it until the init finishes.
        Future<T> result = worker.submit(call);
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            // A short pause between idles so the loop does not spin.
            Thread.sleep(5);
        }
        return result.get();
    }

    private MiPlayCastServer startServer(String name) throws Exception {
        MiPlayCastServer server = new MiPlayCastServer(app);
        // init and start both return 0 on success; start runs on the test thread.
        assertEquals(0, (int) offMain(() -> server.init(LOCAL, 0, name, serverListener)));
        assertEquals(0, server.start(LOCAL));
        return server;
    }

    private MiPlayCastClient startClient(String name, int port) throws Exception {
        MiPlayCastClient client = new MiPlayCastClient(app);
        assertEquals(0, (int) offMain(() -> client.init(LOCAL, 0, name, clientListener)));
        assertEquals(0, client.start(new URI(1, "127.0.0.1:" + port)));
        // Both sides must report the connection; a poll that times out returns null and fails the
        // equality.
        assertEquals("connected", clientEvents.poll(5, SECONDS));
        assertEquals("connected", serverEvents.poll(5, SECONDS));
        return client;
    }

    /** The cast object behind a façade, whose native proxy a test replaces. */
    @SuppressWarnings("unchecked")
    private static <T> T castObject(Object facade, String field) throws Exception {
        Field castField = facade.getClass().getDeclaredField(field);
        castField.setAccessible(true);
        return (T) castField.get(facade);
    }

    private static MediaData frame(int type, byte[] bytes, long pts) {
        return new MediaData.Builder().setMediaType(type).setMediaData(bytes)
                .setMediaDataLen(bytes.length).setMediaPts(pts).create();
    }

    @Test
    public void serverFramesReachTheClientUnchangedAndInOrderUntilTheServerStops() throws Exception {
        MiPlayCastServer server = startServer("server-job");
        // The first server event is the port from onStarted, which the client connects to.
        MiPlayCastClient client = startClient("client-job", (Integer) serverEvents.poll(5, SECONDS));

        byte[][] frames = new byte[20][];
        Random random = new Random(1);
        for (int i = 0; i < frames.length; i++) {
            // Frame 0 is 4000 bytes, frame 1 is empty and the rest are 656, covering a large frame
            // and a zero-length one; seed 1 makes the bytes repeatable.
            frames[i] = new byte[i == 0 ? 4000 : i == 1 ? 0 : 656];
            random.nextBytes(frames[i]);
            // The type cycles 0, 1, 2 and the pts is 20000*i - 1, so frame 0 has -1 and frame 19
            // has 379999; each must come back exactly.
            assertEquals(0, server.write(frame(i % 3, frames[i], 20_000L * i - 1)));
        }
        for (int i = 0; i < frames.length; i++) {
            MediaData got = received.poll(5, SECONDS);
            assertEquals(i % 3, got.getMediaType());
            // Checked by index, so any reordering or change to the bytes fails here.
            assertArrayEquals(frames[i], got.getMediaData());
            assertEquals(frames[i].length, got.getMediaDataLen());
            assertEquals(20_000L * i - 1, got.getMediaPts());
        }
        assertEquals(0, server.stop());
        // Stopping the server disconnects the client.
        assertEquals("disconnected", clientEvents.poll(5, SECONDS));

        assertEquals(0, client.stop());
        assertEquals(0, client.unInit());
        assertEquals(0, server.unInit());
        // unInit gives the name back
        assertEquals(0, (int) offMain(() -> client.init(LOCAL, 0, "client-job", clientListener)));
        assertEquals(0, client.unInit());
    }

    @Test
    public void serverRefusesCallsOutOfOrderAndBadArguments() throws Exception {
        MiPlayCastServer server = new MiPlayCastServer(app);
        // start before init is refused with -1.
        assertEquals(-1, server.start(LOCAL));
        // 256 is out of range for an address octet; a URI of type 2 with an empty address and an
        // empty name are refused as well.
        assertEquals(-1, server.init(new URI(1, "256.0.0.1:0"), 0, "server-rules", serverListener));
        assertEquals(-1, server.init(new URI(2, ""), 0, "server-rules", serverListener));
        assertEquals(-1, server.init(LOCAL, 0, "", serverListener));
        // A null listener gives -10 rather than -1.
        assertEquals(-10, server.init(LOCAL, 0, "server-rules", null));
        assertEquals(-1, server.unInit());

        assertEquals(0, (int) offMain(() -> server.init(LOCAL, 0, "server-rules", serverListener)));
        // A second server cannot take a name already held by an initialised one.
        assertEquals(-1, new MiPlayCastServer(app).init(LOCAL, 0, "server-rules", serverListener));
        // write, pause and stop all fail before start.
        assertEquals(-1, server.write(frame(1, new byte[1], 0)));
        assertEquals(-1, server.pause(1));
        assertEquals(-1, server.stop());
        assertEquals(0, server.start(LOCAL));
        // Once started, media type 3 is refused, while types 0 to 2 pass in the frame test.
        assertEquals(-1, server.write(frame(3, new byte[1], 0)));
        assertEquals(-1, server.setMediaInfo(null));
        // unInit is refused while the server runs; after stop it cannot be started again, and a
        // second unInit fails.
        assertEquals(-1, server.unInit());
        assertEquals(0, server.stop());
        assertEquals(-1, server.start(LOCAL));
        assertEquals(0, server.unInit());
        assertEquals(-1, server.unInit());
    }

    @Test
    public void clientRefusesCallsOutOfOrderAndBadAddresses() throws Exception {
        MiPlayCastClient client = new MiPlayCastClient(app);
        assertEquals(-1, client.start(new URI(1, "127.0.0.1:5000")));
        // Only numeric addresses are accepted, so "localhost" is refused.
        assertEquals(-1, client.init(new URI(1, "localhost:0"), 0, "client-rules", clientListener));
        assertEquals(-10, client.init(LOCAL, 0, "client-rules", null));
        assertEquals(-1, client.unInit());

        assertEquals(0, (int) offMain(() -> client.init(LOCAL, 0, "client-rules", clientListener)));
        // Port 0, port 65536 and an address with no port are all refused.
        assertEquals(-1, client.start(new URI(1, "127.0.0.1:0")));
        assertEquals(-1, client.start(new URI(1, "127.0.0.1:65536")));
        assertEquals(-1, client.start(new URI(1, "127.0.0")));
        // pause and stop fail before start.
        assertEquals(-1, client.pause(1));
        assertEquals(-1, client.stop());
        assertEquals(0, client.unInit());
    }

    @Test
    public void serverMediaInfoFailsWhenTheNativeSideRefusesUseEncrypt() throws Exception {
        MiPlayCastServer server = new MiPlayCastServer(app);
        assertEquals(0, (int) offMain(() -> server.init(LOCAL, 0, "server-info", serverListener)));
        // Reflection reaches the private field behind the façade; its nativeProxy is swapped for
        // one that refuses USE_ENCRYPT and hands every other attribute to the original.
        CastSdk sdk = castObject(server, "mServerService");
        MiplayCastServerNativeProxy proxy = sdk.nativeProxy;
        sdk.nativeProxy = new MiplayCastServerNativeProxy(sdk) {
            @Override
            public int setAttributeNative(int attributeType, int value) {
                return attributeType == USE_ENCRYPT ? -1 : proxy.setAttributeNative(attributeType, value);
            }
        };
        // The replacement takes over the original's handler.
        sdk.nativeProxy.setHandler(proxy.GetHandler());
        // setMediaInfo must report -1 when that one attribute fails.
        assertEquals(-1, server.setMediaInfo(new MiPlayCastMediaInfo()));
        // The original proxy goes back before unInit, so teardown runs through it.
        sdk.nativeProxy = proxy;
        assertEquals(0, server.unInit());
    }

    @Test
    public void clientMediaInfoFailsWhenTheNativeSideRefusesUseEncrypt() throws Exception {
        MiPlayCastClient client = new MiPlayCastClient(app);
        assertEquals(0, (int) offMain(() -> client.init(LOCAL, 0, "client-info", clientListener)));
        // The same swap, on the client's cast object held in mClientService.
        CastClient cast = castObject(client, "mClientService");
        MiplayCastClientNativeProxy proxy = cast.nativeProxy;
        cast.nativeProxy = new MiplayCastClientNativeProxy(cast) {
            @Override
            public int setAttributeNative(int key, int value) {
                return key == USE_ENCRYPT ? -1 : proxy.setAttributeNative(key, value);
            }
        };
        cast.nativeProxy.setHandler(proxy.GetHandler());
        assertEquals(-1, client.setMediaInfo(new MiPlayCastMediaInfo()));
        cast.nativeProxy = proxy;
        assertEquals(0, client.unInit());
    }
}
