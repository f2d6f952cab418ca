/*
 * Static checks for whether audio output currently goes to a wired, USB or Bluetooth headset, each
 * asking a different system source.
 */
package com.miui.audiomonitor.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioSystem;

public class HeadsetUtil {

    private HeadsetUtil() {
    }

    public static boolean isWiredHeadsetOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    public static boolean isUsbHeadsetOn() {
        int value = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_HEADSET, "");
        // Only the AVAILABLE state counts, so any other connection state returns false.
        return value == AudioSystem.DEVICE_STATE_AVAILABLE;
    }

    public static boolean isBluetoothSetOn() {
        int headset = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
        // Any A2DP state other than disconnected counts as on, so the connecting and disconnecting
        // states also return true.
        return headset != BluetoothProfile.STATE_DISCONNECTED;
    }
}
