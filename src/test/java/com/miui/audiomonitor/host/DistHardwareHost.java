/*
 * Sets up the distributed-hardware side of a run. install registers one service instance for binds
 * that carry ACTION and PACKAGE, and lists that package in the package manager with a metadata
 * version code. When a path is given, it also copies every AudioTrack write into a file. connect
 * then drives the app's own distributed-audio service through its AIDL interface on a background
 * thread, polling for a peer before it connects. The created service is kept in a static field so
 * service() hands the same object to later callers; a second install replaces it.
 */
package com.miui.audiomonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemProperties;

import com.milink.service.DistributedHardwareService;
import com.miui.audiomonitor.distaudio.IDistAudioCallback;
import com.miui.audiomonitor.distaudio.IDistAudioService;
import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;
import com.miui.audiomonitor.distaudio.data.DistAudioRoute;

import org.robolectric.shadows.ShadowAudioTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * The host's part for distributed audio: the distributed-hardware service app (com.milink.service)
 * installed and bindable, and the device's speaker: every AudioTrack write is appended to the file
 * that the system property host.audio.out names. Also, for the start command, a binder client of
 * DistAudioService that connects a call's audio to a peer.
 */
public final class DistHardwareHost {
    /**
     * A bind reaches the registered service only when its intent carries both this action and
     * PACKAGE.
     */
    public static final String ACTION = "com.xiaomi.dist.hardware.action.DISTRIBUTE_HARDWARE_SERVICE";
    private static final String PACKAGE = "com.milink.service";

    private static DistributedHardwareService sService;

    private DistHardwareHost() {
    }

    public static DistributedHardwareService service() {
        return sService;
    }

    public static void install(Application app) {
        // A fresh instance per install; service() returns it until the next install.
        sService = new DistributedHardwareService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, DistributedHardwareService.class.getName()), sService);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        // The version code is published under this metadata key of the package's application info,
        // where a package-manager lookup with metadata can read it; the number is used as given.
        info.applicationInfo.metaData.putInt("com.xiaomi.dist.hardware.service.VERSION_CODE", 3000011);
        shadowOf(app.getPackageManager()).installPackage(info);

        // An empty property leaves AudioTrack output unrecorded. A path is opened once for the
        // whole run, and any earlier content of that file is replaced.
        String out = SystemProperties.get("host.audio.out");
        if (!out.isEmpty()) {
            try {
                OutputStream played = new FileOutputStream(out);
                // The listener fires once per AudioTrack write; each chunk is appended and flushed
                // at once, so a reader following the file sees audio as it plays. The IOException
                // is wrapped because the listener cannot throw a checked exception.
                ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
                    try {
                        played.write(data);
                        played.flush();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * A caller of DistAudioService's binder (as a call screen would be): registers a callback that
     * prints what it hears, waits until the peer is listed, connects the call's audio to it and,
     * when disconnectAfter is positive, disconnects that many seconds later. Runs on its own thread.
     */
    public static void connect(Service distAudioService, String peerId, double disconnectAfter) {
        // onBind is called directly on the already created service, so no bind goes through the
        // application. asInterface on a binder from the same process returns the local stub, so
        // the calls below are plain method calls.
        IDistAudioService binder = IDistAudioService.Stub.asInterface(distAudioService.onBind(new Intent()));
        new Thread(() -> {
            try {
                // Registered before polling, so status and add/remove events during the wait are
                // printed too.
                binder.registerDistAudioCallback("host", new IDistAudioCallback.Stub() {
                    @Override
                    public void onConnectionStatus(DistAudioDeviceInfo device, int code, String msg) {
                        System.out.println("[host] distaudio status " + code + " " + msg + " " + device);
                    }

                    @Override
                    public void onDistAudioDeviceAdded(DistAudioDeviceInfo device) {
                        System.out.println("[host] distaudio added " + device);
                    }

                    @Override
                    public void onDistAudioDeviceRemoved(DistAudioDeviceInfo device) {
                        System.out.println("[host] distaudio removed " + device);
                    }
                });
                DistAudioRoute route = null;
                // Up to 50 polls 200 ms apart give the peer about 10 seconds to appear. A null
                // device list counts as empty, and if several entries carry peerId the last one
                // wins.
                for (int i = 0; route == null && i < 50; i++) {
                    List<DistAudioDeviceInfo> devices = binder.getDistAudioDevices();
                    for (DistAudioDeviceInfo device : devices == null ? List.<DistAudioDeviceInfo>of() : devices) {
                        if (device.getDeviceId().equals(peerId)) {
                            route = new DistAudioRoute(device);
                        }
                    }
                    Thread.sleep(200);
                }
                // No route after the polls: the thread only logs and ends, and nothing is
                // connected.
                if (route == null) {
                    System.out.println("[host] distaudio: no device " + peerId);
                    return;
                }
                System.out.println("[host] distaudio connect " + route.getDeviceInfo());
                binder.connectDistAudioDevice(route);
                // Zero or a negative value keeps the connection. For example, 1.5 sleeps 1500 ms
                // and then disconnects the same route object.
                if (disconnectAfter > 0) {
                    Thread.sleep((long) (disconnectAfter * 1000));
                    System.out.println("[host] distaudio disconnect");
                    binder.disconnectDistAudioDevice(route);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }, "host-distaudio").start();
    }
}
