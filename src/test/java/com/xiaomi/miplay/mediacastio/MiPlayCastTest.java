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
import com.xiaomi.miplay.mediacastio.common.MediaData;
import com.xiaomi.miplay.mediacastio.common.URI;
import com.xiaomi.miplay.mediacastio.server.MiPlayCastServer;
import com.xiaomi.miplay.mediacastio.server.MiplayCastServerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/** A cast server and a cast client in one process, over the native stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MiPlayCastTest {
    private static final URI LOCAL = new URI(1, "127.0.0.1:0");

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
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
        Future<T> result = worker.submit(call);
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    private MiPlayCastServer startServer(String name) throws Exception {
        MiPlayCastServer server = new MiPlayCastServer(app);
        assertEquals(0, (int) offMain(() -> server.init(LOCAL, 0, name, serverListener)));
        assertEquals(0, server.start(LOCAL));
        return server;
    }

    private MiPlayCastClient startClient(String name, int port) throws Exception {
        MiPlayCastClient client = new MiPlayCastClient(app);
        assertEquals(0, (int) offMain(() -> client.init(LOCAL, 0, name, clientListener)));
        assertEquals(0, client.start(new URI(1, "127.0.0.1:" + port)));
        assertEquals("connected", clientEvents.poll(5, SECONDS));
        assertEquals("connected", serverEvents.poll(5, SECONDS));
        return client;
    }

    private static MediaData frame(int type, byte[] bytes, long pts) {
        return new MediaData.Builder().setMediaType(type).setMediaData(bytes)
                .setMediaDataLen(bytes.length).setMediaPts(pts).create();
    }

    @Test
    public void serverWritesEachFrameTypeToTheConnectedClient() throws Exception {
        MiPlayCastServer server = startServer("server-job");
        int port = (Integer) serverEvents.poll(5, SECONDS);
        MiPlayCastClient client = startClient("client-of-server-job", port);

        byte[][] frames = {new byte[4000], new byte[656], new byte[0]};
        new Random(1).nextBytes(frames[0]);
        new Random(2).nextBytes(frames[1]);
        for (int type = 0; type < frames.length; type++) {
            assertEquals(0, server.write(frame(type, frames[type], 20_000L * type - 1)));
        }
        for (int type = 0; type < frames.length; type++) {
            MediaData got = received.poll(5, SECONDS);
            assertEquals(type, got.getMediaType());
            assertArrayEquals(frames[type], got.getMediaData());
            assertEquals(frames[type].length, got.getMediaDataLen());
            assertEquals(20_000L * type - 1, got.getMediaPts());
        }

        assertEquals(0, server.stop());
        assertEquals(0, server.unInit());
        assertEquals(0, client.stop());
        assertEquals(0, client.unInit());
    }

    @Test
    public void clientReceivesFramesInOrderUntilTheServerStops() throws Exception {
        MiPlayCastServer server = startServer("server-of-client-job");
        MiPlayCastClient client = startClient("client-job", (Integer) serverEvents.poll(5, SECONDS));

        for (int i = 0; i < 20; i++) {
            byte[] audio = new byte[656];
            audio[0] = (byte) i;
            server.write(frame(1, audio, i));
        }
        for (int i = 0; i < 20; i++) {
            MediaData got = received.poll(5, SECONDS);
            assertEquals(i, got.getMediaData()[0]);
            assertEquals(i, got.getMediaPts());
        }
        assertEquals(0, server.stop());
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
        assertEquals(-1, server.start(LOCAL));
        assertEquals(-1, server.init(new URI(1, "256.0.0.1:0"), 0, "server-rules", serverListener));
        assertEquals(-1, server.init(new URI(2, ""), 0, "server-rules", serverListener));
        assertEquals(-1, server.init(LOCAL, 0, "", serverListener));
        assertEquals(-10, server.init(LOCAL, 0, "server-rules", null));
        assertEquals(-1, server.unInit());

        assertEquals(0, (int) offMain(() -> server.init(LOCAL, 0, "server-rules", serverListener)));
        assertEquals(-1, new MiPlayCastServer(app).init(LOCAL, 0, "server-rules", serverListener));
        assertEquals(-1, server.write(frame(1, new byte[1], 0)));
        assertEquals(-1, server.pause(1));
        assertEquals(-1, server.stop());
        assertEquals(0, server.start(LOCAL));
        assertEquals(-1, server.write(frame(3, new byte[1], 0)));
        assertEquals(-1, server.setMediaInfo(null));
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
        assertEquals(-1, client.init(new URI(1, "localhost:0"), 0, "client-rules", clientListener));
        assertEquals(-10, client.init(LOCAL, 0, "client-rules", null));
        assertEquals(-1, client.unInit());

        assertEquals(0, (int) offMain(() -> client.init(LOCAL, 0, "client-rules", clientListener)));
        assertEquals(-1, client.start(new URI(1, "127.0.0.1:0")));
        assertEquals(-1, client.start(new URI(1, "127.0.0.1:65536")));
        assertEquals(-1, client.start(new URI(1, "127.0.0")));
        assertEquals(-1, client.pause(1));
        assertEquals(-1, client.stop());
        assertEquals(0, client.unInit());
    }
}
