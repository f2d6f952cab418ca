/*
 * Static helpers that classify the current audio communication device and choose display names for
 * hardware devices. Headset detection reads the communication device from the audio manager and
 * checks its type. Name lookup uses the hardware's own name unless its type is in a fixed range,
 * and then asks the networking service for a market-name property.
 */
package com.miui.audiomonitor.distaudio.utils;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.PropertyType;
import com.xiaomi.dist.hardware.data.HardwareInfo;

public class DeviceUtils {

    private static final String TAG = "DAS_" + DeviceUtils.class.getSimpleName();

    /**
     * Returns false when no communication device is set, so a missing device never counts as a
     * headset.
     */
    public static boolean isHeadsetCommunicationDevice(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo deviceInfo = audioManager.getCommunicationDevice();
        if (deviceInfo == null) {
            return false;
        }
        Log.d(TAG, "CommunicationDevice: device " + deviceInfo.getType());
        return isHeadsetCommunicationDevice(deviceInfo);
    }

    /**
     * Bluetooth SCO, BLE headset, wired headset, wired headphones and USB headset count; any other
     * type, such as the built-in speaker, does not.
     */
    public static boolean isHeadsetCommunicationDevice(AudioDeviceInfo deviceInfo) {
        return deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    /**
     * Accepts the contiguous range 11 to 17 inclusive; for example 10 and 18 both return false.
     */
    public static boolean isAppleDevice(int deviceType) {
        return deviceType == 11 || deviceType == 12 || deviceType == 13 || deviceType == 14
                || deviceType == 15 || deviceType == 16 || deviceType == 17;
    }

    public static String getDeviceName(HardwareInfo info, Context context) {
        if (!DeviceUtils.isAppleDevice(info.getDeviceType())) {
            return info.getDeviceName();
        }

        NetworkingManager networkingManager = NetworkingManager.getInstance(context);
        if (networkingManager == null) {
            return "Unknown";
        }

        // Looked up by the device id; a null manager and a null property both yield the literal
        // "Unknown".
        String deviceName = networkingManager.
                getStringProperty(info.getDeviceId(), PropertyType.PropMarketName.toInteger());
        return deviceName != null ? deviceName : "Unknown";
    }
}
