/*
 * Runs DistAudioService the way the host starts and binds it, on top of DistHardwareHost. The
 * class also provides the start, freePort, bind and stop helpers the other distributed-audio tests
 * share. start overrides the device, peers and radio properties before the apps are installed and
 * the service is created, so each started instance sees the setting given to it. The tests check
 * the phone's foreground notification and device list, and the callbacks fired when peers are
 * added or removed through a DistHardwareHost refresh. They also check the pad's microphone mute,
 * and the manifest together with StaticConfigService's logging of the action it is bound with.
 */
package com.miui.audiomonitor.distaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.SystemProperties;

import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;
import com.miui.audiomonitor.distaudio.message.StaticConfigService;
import com.miui.audiomonitor.distaudio.service.DistAudioService;
import com.miui.audiomonitor.distaudio.service.MetaDataService;
import com.miui.audiomonitor.host.DistHardwareHost;
import com.miui.audiomonitor.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** DistAudioService as the host starts and binds it, with the distributed-hardware stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DistAudioServiceTest {
    private ServiceController<DistAudioService> mController;

    /** Starts the service on a device of the given setting (see LoopbackSetting), as the host would. */
    static ServiceController<DistAudioService> start(String device, String peers, boolean noRil) {
        // The device entry has the form name:number:port, for example "phone:1:4000", and peers is
        // a comma-separated list of such entries.
        ShadowSystemProperties.override("continuity.device", device);
        ShadowSystemProperties.override("continuity.peers", peers);
        ShadowSystemProperties.override("ro.radio.noril", String.valueOf(noRil));
        Host.installApps(RuntimeEnvironment.getApplication());
        // startCommand passes flags 0 and start id 1.
        return Robolectric.buildService(DistAudioService.class, new Intent()).create().startCommand(0, 1);
    }

    static int freePort() throws IOException {
        // Opening port 0 and closing it again returns a port that was free at that moment. Nothing
        // reserves it until a service binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static IDistAudioService bind(ServiceController<DistAudioService> controller) {
        // Calls onBind directly on the created service instead of going through a
        // ServiceConnection.
        return IDistAudioService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    /** Destroys the service, which releases the app's singletons for the next test. */
    static void stop(ServiceController<DistAudioService> controller) {
        // The controller is null when a test failed before starting a service.
        if (controller != null) {
            controller.destroy();
        }
    }

    @After
    public void tearDown() {
        stop(mController);
    }

    @Test
    public void phoneRunsInForegroundAndListsThePadsHardware() throws Exception {
        mController = start("phone:1:" + freePort(), "pad:2:" + freePort(), false);
        Notification n = shadowOf(mController.get()).getLastForegroundNotification();
        assertEquals("DistAudioService", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("run in the background", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        List<DistAudioDeviceInfo> devices = bind(mController).getDistAudioDevices();
        // The pad is the only peer and lists two hardware attributes.
        assertEquals(1, devices.size());
        assertEquals("pad", devices.get(0).getDeviceId());
        assertEquals(2, devices.get(0).mHwAttrs.size());
        // No route exists until a connect is made.
        assertNull(bind(mController).getCurDistAudioRoute());
    }

    @Test
    public void callbacksHearHardwareComeAndGo() throws Exception {
        mController = start("phone:1:" + freePort(), "pad:2:" + freePort(), false);
        // The pad is already online at start; whether its report comes before this registration
        // is up to the threads, so it is not counted.
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        bind(mController).registerDistAudioCallback("test", new IDistAudioCallback.Stub() {
            @Override
            public void onConnectionStatus(DistAudioDeviceInfo device, int code, String msg) {
                heard.add("status " + code);
            }

            @Override
            public void onDistAudioDeviceAdded(DistAudioDeviceInfo device) {
                // Reports for the original pad are skipped because their timing relative to this
                // registration is not fixed.
                if (!device.getDeviceId().equals("pad")) {
                    heard.add("added " + device.getDeviceId());
                }
            }

            @Override
            public void onDistAudioDeviceRemoved(DistAudioDeviceInfo device) {
                heard.add("removed " + device.getDeviceId());
            }
        });

        String peers = SystemProperties.get("continuity.peers");
        // Adding a second pad to the peers and refreshing DistHardwareHost makes it report pad2
        // online.
        ShadowSystemProperties.override("continuity.peers", peers + ",pad2:2:" + freePort());
        DistHardwareHost.service().refresh();
        assertEquals("added pad2", heard.poll(5, TimeUnit.SECONDS));
        // Restoring the original peers and refreshing again reports pad2 offline.
        ShadowSystemProperties.override("continuity.peers", peers);
        DistHardwareHost.service().refresh();
        assertEquals("removed pad2", heard.poll(5, TimeUnit.SECONDS));

        // After unregistering, even removing every peer must deliver nothing within one second.
        bind(mController).unregisterDistAudioCallback("test");
        ShadowSystemProperties.override("continuity.peers", "");
        DistHardwareHost.service().refresh();
        assertNull(heard.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void padMutesItsMicrophone() throws Exception {
        mController = start("pad:2:" + freePort(), "phone:1:" + freePort(), true);
        bind(mController).setMicMute(true);
        assertTrue(bind(mController).getMicMute());
    }

    @Test
    public void manifestDeclaresTheServicesAndTheWakeUpHookLogsItsAction() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ServiceInfo dist = pm.getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), DistAudioService.class), 0);
        // The service must be exported and declared as a microphone foreground service.
        assertTrue(dist.exported);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, dist.getForegroundServiceType());
        for (Class<?> c : new Class<?>[] {StaticConfigService.class, MetaDataService.class}) {
            assertTrue(pm.getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), c), 0).exported);
        }

        // Binding with the SERVICE_ONLINE action must log a line ending in that action under the
        // DistRpcStaticConfigService tag.
        Robolectric.buildService(StaticConfigService.class).create().get()
                .onBind(new Intent("com.xiaomi.continuity.action.SERVICE_ONLINE"));
        assertTrue(ShadowLog.getLogsForTag("DistRpcStaticConfigService").stream()
                .anyMatch(l -> l.msg.endsWith("com.xiaomi.continuity.action.SERVICE_ONLINE")));
    }
}
