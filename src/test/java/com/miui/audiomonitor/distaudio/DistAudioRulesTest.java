/*
 * Checks the rules the distributed-audio code rests on, each in a single Robolectric process. The
 * first two tests cover which device configuration serves DistRpcInterface, and how a phone drives
 * a pad through the RPC and reports a lost cast link. Further tests cover how DistRpcInterfaceImpl
 * forwards microphone calls, reopening the pad microphone, and ResourceManager's device and
 * association bookkeeping. The rest cover teardown of hardware clients and ServiceExecutor, and
 * the AES helpers. Blocking RPC and binder calls run on WORKER while the test thread idles the
 * main looper through await, because the app's handler only runs when the looper is idled.
 * Services come from DistAudioServiceTest.start, and tearDown destroys the current one so
 * singletons are released between tests.
 */
package com.miui.audiomonitor.distaudio;

import static com.miui.audiomonitor.distaudio.DistAudioServiceTest.bind;
import static com.miui.audiomonitor.distaudio.DistAudioServiceTest.freePort;
import static com.miui.audiomonitor.distaudio.DistAudioServiceTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;
import com.miui.audiomonitor.distaudio.data.DistAudioRoute;
import com.miui.audiomonitor.distaudio.message.DistAudioObject;
import com.miui.audiomonitor.distaudio.message.DistRpcInterface;
import com.miui.audiomonitor.distaudio.message.DistRpcInterfaceImpl;
import com.miui.audiomonitor.distaudio.message.ServiceRpcInterfaceListener;
import com.miui.audiomonitor.distaudio.resource.DistPadAudioStream;
import com.miui.audiomonitor.distaudio.resource.ResourceManager;
import com.miui.audiomonitor.distaudio.service.DistAudioCallback;
import com.miui.audiomonitor.distaudio.service.DistAudioService;
import com.miui.audiomonitor.distaudio.utils.AesEcbPkcs5Util;
import com.miui.audiomonitor.host.DistHardwareHost;
import com.xiaomi.dist.hardware.IDistributeHardwareService;
import com.xiaomi.dist.hardware.data.AssociationInfo;
import com.xiaomi.dist.hardware.data.DHType;
import com.xiaomi.dist.hardware.data.HardwareInfo;
import com.xiaomi.dist.hardware.data.MediumFilterPolicy;
import com.xiaomi.dist.hardware.kit.ClientManager;
import com.xiaomi.dist.hardware.kit.DistributedHardwareClient;
import com.xiaomi.dist.utils.ServiceExecutor;
import com.xiaomi.json.rpc.RpcManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the distributed-audio jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DistAudioRulesTest {
    /**
     * A cached pool shared by all tests, so several blocking calls can wait at once without
     * stalling the test thread.
     */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Holds the service started by the current test. It is null when a test starts none, which
     * DistAudioServiceTest.stop accepts.
     */
    private ServiceController<DistAudioService> mController;

    @After
    public void tearDown() {
        DistAudioServiceTest.stop(mController);
    }

    /** Waits for the future while the main looper runs, as the app's handler needs it. */
    private static <T> T await(Future<T> future) throws Exception {
        // Waits at most 400 rounds of 50 ms, that is 20 seconds. The zero-timeout get then returns
        // the result, rethrows the failure, or throws TimeoutException if the future is still
        // pending.
        for (int i = 0; i < 400 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return future.get(0, TimeUnit.SECONDS);
    }

    /** Whether this device serves DistRpcInterface: "probe" is this device's own port. */
    private boolean servesRpc() throws Exception {
        // Completed true by the connected callback and false by the connect-failed callback, so
        // either outcome ends the wait.
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        RpcManager.FunctionServiceConnection<DistRpcInterface> connection =
                new RpcManager.FunctionServiceConnection<DistRpcInterface>()
                        .setOnServiceConnectedCallback2((d, c, service, extras) -> connected.complete(true))
                        .setOnServiceConnectFailedCallback((d, c, code, reason) -> connected.complete(false));
        // The bind call itself runs on WORKER and is waited for; the connection outcome arrives
        // later through the callbacks.
        WORKER.submit(() -> {
            RpcManager.getInstance(mContext).bindService("probe", DistRpcInterface.class, connection);
            return null;
        }).get();
        boolean serves = await(connected);
        // Unbinding only after a successful bind leaves no connection behind for the next probe.
        if (serves) {
            WORKER.submit(() -> {
                RpcManager.getInstance(mContext).unbindService("probe", DistRpcInterface.class, connection);
                return null;
            }).get();
        }
        return serves;
    }

    @Test
    public void onlyAPadWithoutRadioServesTheRpc() throws Exception {
        int port = freePort();
        // "probe" is given the pad's own port, so binding to it reaches this device's RPC server
        // if it runs one.
        mController = start("pad:2:" + port, "probe:1:" + port, true);
        assertTrue(servesRpc());
        // Each restart destroys the previous instance first, so only one server holds the port.
        mController.destroy();
        mController = start("pad:2:" + port, "probe:1:" + port, false);
        assertFalse(servesRpc());
        mController.destroy();
        mController = start("phone:1:" + port, "probe:2:" + port, true);
        assertFalse(servesRpc());
    }

    /** A pad that answers the phone's calls as told and notes what it heard. */
    public static class AnsweringPad implements DistRpcInterface {
        /**
         * A queue lets the test poll with a timeout from a worker thread while the RPC thread
         * adds.
         */
        final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        /**
         * Set by the test before the service starts; it is what openMicrophone hands back to the
         * phone.
         */
        DistAudioObject.Params micReply;

        @Override
        public boolean openSpeaker(DistAudioObject o) {
            // Includes the address from the phone's speaker parameters, although the test does not
            // check that entry's text.
            heard.add("openSpeaker " + o.speakerId + " " + o.params.ip + ":" + o.params.port);
            return true;
        }

        @Override
        public DistAudioObject.Params openMicrophone(DistAudioObject o) {
            heard.add("openMicrophone " + o.micId + " " + o.params.sampleRate);
            return micReply;
        }

        @Override
        public boolean startSpeakerStream(DistAudioObject o) {
            heard.add("startSpeakerStream " + o.speakerId);
            return true;
        }

        @Override
        public boolean startMicrophoneStream(DistAudioObject o) {
            heard.add("startMicrophoneStream " + o.micId);
            return true;
        }

        @Override
        public boolean closeSpeaker(DistAudioObject o) {
            return true;
        }

        @Override
        public boolean stopSpeakerStream(DistAudioObject o) {
            return true;
        }

        @Override
        public boolean closeMicrophone(DistAudioObject o) {
            return true;
        }

        @Override
        public boolean stopMicrophoneStream(DistAudioObject o) {
            return true;
        }
    }

    @Test
    public void padRepliesDriveThePhoneAndALostLinkReportsFailure() throws Exception {
        int port = freePort();
        // A phone with a radio, whose peer pad shares the same port. The AnsweringPad served from
        // this process therefore receives the phone's calls.
        mController = start("phone:1:" + port, "pad:2:" + port, false);
        AnsweringPad pad = new AnsweringPad();
        // The pad's key travels to the phone Base64-wrapped in the microphone reply, and is
        // compared with the phone's decoded copy further down.
        byte[] padKey = AesEcbPkcs5Util.generateKey(128);
        // This socket is where the phone's cast client must dial. try-with-resources closes it
        // even if an assertion fails.
        try (ServerSocket padCast = new ServerSocket(0)) {
            pad.micReply = new DistAudioObject.Params();
            pad.micReply.ip = "127.0.0.1";
            pad.micReply.port = padCast.getLocalPort();
            pad.micReply.encryptKey = AesEcbPkcs5Util.encryptBase64(padKey);
            WORKER.submit(() -> {
                // Registers AnsweringPad as this process's DistRpcInterface service before the
                // phone connects.
                RpcManager.getInstance(mContext).startService(pad, p -> { }, new RpcManager.FunctionClientConnectionListener());
                return null;
            }).get();
            try {
                IDistAudioService binder = bind(mController);
                BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
                binder.registerDistAudioCallback("test", new IDistAudioCallback.Stub() {
                    @Override
                    public void onConnectionStatus(DistAudioDeviceInfo device, int code, String msg) {
                        status.add(code);
                    }

                    @Override
                    public void onDistAudioDeviceAdded(DistAudioDeviceInfo device) {
                    }

                    @Override
                    public void onDistAudioDeviceRemoved(DistAudioDeviceInfo device) {
                    }
                });
                // The pad is the only peer, so it is the first and only listed device.
                DistAudioDeviceInfo padInfo = await(WORKER.submit(() -> binder.getDistAudioDevices().get(0)));
                // The connect call is not awaited; its outcome is read from the status queue
                // instead.
                WORKER.submit(() -> {
                    binder.connectDistAudioDevice(new DistAudioRoute(padInfo));
                    return null;
                });
                // Status 0 reports a successful connect. The poll runs on WORKER so that await can
                // keep idling the looper.
                assertEquals(Integer.valueOf(0), await(WORKER.submit(() -> status.poll(20, TimeUnit.SECONDS))));

                // The phone's cast client dials the address of the openMicrophone reply.
                Socket link = await(WORKER.submit(padCast::accept));
                List<String> heard = new ArrayList<>();
                // Four entries are expected: openSpeaker, openMicrophone and the two stream
                // starts. Their order is not fixed, so the checks below use contains. A timed-out
                // poll adds null and fails those checks.
                for (int i = 0; i < 4; i++) {
                    heard.add(await(WORKER.submit(() -> pad.heard.poll(10, TimeUnit.SECONDS))));
                }
                // "phone" is the microphone id and 16000 the sample rate the phone sent.
                assertTrue(heard.toString(), heard.contains("openMicrophone phone 16000"));
                assertTrue(heard.toString(), heard.contains("startSpeakerStream phone"));
                assertTrue(heard.toString(), heard.contains("startMicrophoneStream phone"));
                // Shows that the phone decoded the encrypted key from the reply and kept it in
                // ResourceManager.
                assertArrayEquals(padKey, ResourceManager.getInstance(mContext).getRemoteKey());

                // Closing the accepted socket drops the cast link, which the phone must report as
                // status 1.
                link.close();
                assertEquals(Integer.valueOf(1), await(WORKER.submit(() -> status.poll(10, TimeUnit.SECONDS))));
            } finally {
                // Stopping the RPC service in finally keeps this pad from answering later tests.
                WORKER.submit(() -> {
                    RpcManager.getInstance(mContext).stopService(pad);
                    return null;
                }).get();
            }
        }
    }

    @Test
    public void padHearsTheMicrophoneIdOfMicrophoneCalls() {
        List<String> heard = new ArrayList<>();
        DistRpcInterfaceImpl impl = new DistRpcInterfaceImpl();
        // A dynamic proxy records every listener call as its method name plus first argument,
        // without needing a running service.
        impl.registerDistRpcInterfaceListener((ServiceRpcInterfaceListener) Proxy.newProxyInstance(
                ServiceRpcInterfaceListener.class.getClassLoader(), new Class<?>[] {ServiceRpcInterfaceListener.class},
                (proxy, method, args) -> {
                    heard.add(method.getName() + " " + args[0]);
                    return null;
                }));
        DistAudioObject o = new DistAudioObject();
        o.micId = "phone";
        impl.startMicrophoneStream(o);
        impl.stopMicrophoneStream(o);
        impl.closeMicrophone(o);
        // Each call forwards the microphone id, and the listener receives it wrapped in double
        // quotes, in call order.
        assertEquals(List.of("startMicrophoneStream \"phone\"", "stopMicrophoneStream \"phone\"",
                "closeMicrophone \"phone\""), heard);
    }

    @Test
    public void padOpensItsMicrophoneAgainWhileRecording() throws Exception {
        ResourceManager rm = ResourceManager.getInstance(mContext);
        DistPadAudioStream stream = new DistPadAudioStream(mContext);
        try {
            stream.openMic();
            // Waits up to 100 rounds of 50 ms for the stream's "startRecord" log line, so the
            // second openMic happens while recording. The test passes as long as that second call
            // does not throw.
            for (int i = 0; i < 100 && ShadowLog.getLogsForTag("DAS_DistPadAudioStream").stream()
                    .noneMatch(l -> l.msg.startsWith("startRecord")); i++) {
                Thread.sleep(50);
            }
            stream.openMic();
        } finally {
            // Stopping the microphone and releasing ResourceManager in finally frees the singleton
            // for the next test.
            stream.stopMic();
            rm.release();
        }
    }

    private static HardwareInfo hardware(DHType type, String deviceId) {
        // The hardware id is the device id followed by the type, for example "padSPEAKER". The
        // attribute JSON carries sampleRate 16000, which the bookkeeping test reads back.
        return new HardwareInfo(type, deviceId + type, deviceId, "{\"sampleRate\":16000}", deviceId, deviceId, 2);
    }

    @Test
    public void resourceManagerTracksHardwareAndAssociations() throws Exception {
        // Gives this process a phone identity on a fresh port before ResourceManager is first
        // obtained.
        ShadowSystemProperties.override("continuity.device", "phone:1:" + freePort());
        ResourceManager rm = ResourceManager.getInstance(mContext);
        List<String> heard = new ArrayList<>();
        rm.registerDistAudioDeviceChangeCallback(new DistAudioCallback() {
            @Override
            public void onDistAudioDeviceAdded(DistAudioDeviceInfo deviceInfo) {
                heard.add("added " + deviceInfo.getDeviceId() + " " + deviceInfo.mHwAttrs.size());
            }

            @Override
            public void onDistAudioDeviceRemoved(DistAudioDeviceInfo deviceInfo) {
                heard.add("removed " + deviceInfo.getDeviceId());
            }

            @Override
            public void onConnectionStatus(DistAudioDeviceInfo deviceInfo, int status, String reason) {
            }
        });
        try {
            // Three online reports (speaker, microphone and the same speaker again) must yield a
            // single added callback that already sees two attributes. The repeat must not add a
            // third.
            rm.mHardwareStateChangeListenerImpl.onHardwareOnline(hardware(DHType.SPEAKER, "pad"));
            rm.mHardwareStateChangeListenerImpl.onHardwareOnline(hardware(DHType.MIC, "pad"));
            rm.mHardwareStateChangeListenerImpl.onHardwareOnline(hardware(DHType.SPEAKER, "pad"));
            assertEquals(List.of("added pad 2"), heard);
            assertEquals(2, rm.getDevice("pad").mHwAttrs.size());
            // The sample rate is parsed from the attribute JSON built by hardware.
            assertEquals(16000, rm.getDevice("pad").mHwAttrs.get(0).attr.sampleRate);
            assertNotNull(rm.getOriginDevInfo("pad"));

            // Offline for an unknown device produces no callback.
            rm.mHardwareStateChangeListenerImpl.onHardwareOffline(hardware(DHType.SPEAKER, "watch"));
            // One speaker going offline removes the whole pad device, including its origin info.
            rm.mHardwareStateChangeListenerImpl.onHardwareOffline(hardware(DHType.SPEAKER, "pad"));
            assertEquals(List.of("added pad 2", "removed pad"), heard);
            assertNull(rm.getDevice("pad"));
            assertNull(rm.getOriginDevInfo("pad"));

            // Association state 1 stores the info and state 0 removes it.
            rm.mHardwareStateChangeListenerImpl.onAssociationInfoChange(new AssociationInfo("pad", 1));
            assertNotNull(rm.getAssociationInfo("pad"));
            rm.mHardwareStateChangeListenerImpl.onAssociationInfoChange(new AssociationInfo("pad", 0));
            assertNull(rm.getAssociationInfo("pad"));
        } finally {
            rm.release();
        }
    }

    @Test
    public void hardwareCallsWithoutAListenerFailQuietlyOnAReleasedClient() {
        // Installs DistHardwareHost into the application so ClientManager has a service to bind.
        DistHardwareHost.install(RuntimeEnvironment.getApplication());
        ResourceManager rm = ResourceManager.getInstance(mContext);
        ClientManager manager = ClientManager.getInstance(mContext);
        DistributedHardwareClient client = manager.acquireDistributedHardwareClient(
                DHType.MIC, MediumFilterPolicy.NEAR_AND_REMOTE, rm.mHardwareStateChangeListenerImpl);
        try {
            // The client is released before the calls. Adding and removing hardware with no
            // listener must then return without throwing.
            manager.releaseDistributedHardwareClient(client, rm.mHardwareStateChangeListenerImpl);
            client.addHardware(hardware(DHType.MIC, "pad"), null);
            client.removeHardware(hardware(DHType.MIC, "pad"), null);
        } finally {
            rm.release();
        }
    }

    @Test
    public void serviceExecutorUnbindsAfterTheServiceDisconnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DistHardwareHost.install(app);
        // Binds DistHardwareHost.ACTION in the package DistHardwareHost answers, converting the
        // binder with the stub's asInterface.
        ServiceExecutor<IDistributeHardwareService> executor = new ServiceExecutor<>(mContext,
                new Intent(DistHardwareHost.ACTION).setPackage("com.milink.service"), "test",
                IDistributeHardwareService.Stub::asInterface, () -> { });
        CompletableFuture<Boolean> ran = new CompletableFuture<>();
        // The task runs only once the binding completes, which needs the looper idled by await.
        executor.execute(service -> ran.complete(true));
        assertTrue(await(ran));
        // The connection Robolectric recorded as bound is the executor's own, as it is the only
        // binding made here.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // Simulates the service going away. release must still unbind the connection afterwards.
        connection.onServiceDisconnected(null);
        executor.release();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void aesFramesAndKeysRoundTrip() throws Exception {
        byte[] key = AesEcbPkcs5Util.generateKey(128);
        byte[] frame = new byte[640];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i * 7);
        }
        byte[] sealed = AesEcbPkcs5Util.encrypt(frame, key);
        // 640 is a multiple of the 16-byte block, so PKCS5 padding adds a full block: 640 + 16 =
        // 656.
        assertEquals(656, sealed.length);
        // The key goes through the same Base64 helpers used for the microphone reply before it
        // decrypts the frame.
        byte[] sentKey = AesEcbPkcs5Util.decryptBase64(AesEcbPkcs5Util.encryptBase64(key));
        assertArrayEquals(frame, AesEcbPkcs5Util.decrypt(sealed, sentKey));
    }
}
