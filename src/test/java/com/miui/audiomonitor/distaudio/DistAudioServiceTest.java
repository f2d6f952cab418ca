package com.miui.audiomonitor.distaudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;
import com.miui.audiomonitor.distaudio.service.DistAudioService;
import com.miui.audiomonitor.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DistAudioServiceTest {
    private ServiceController<DistAudioService> mController;

    private DistAudioService start(String device, String peers) {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.setProperty("continuity.device", device);
        System.setProperty("continuity.peers", peers);
        Host.installApps(RuntimeEnvironment.getApplication());
        mController = Robolectric.buildService(DistAudioService.class, new Intent()).create().startCommand(0, 1);
        return mController.get();
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    @Test
    public void phoneRunsInForegroundAndListsThePadsHardware() throws Exception {
        DistAudioService service = start("phone:1:47101", "pad:2:47102");
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("DistAudioService", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        IDistAudioService binder = IDistAudioService.Stub.asInterface(service.onBind(new Intent()));
        List<DistAudioDeviceInfo> devices = binder.getDistAudioDevices();
        assertEquals(1, devices.size());
        assertEquals("pad", devices.get(0).getDeviceId());
        assertEquals(2, devices.get(0).mHwAttrs.size());
    }
}
