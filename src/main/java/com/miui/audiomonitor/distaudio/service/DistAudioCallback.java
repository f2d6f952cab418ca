/*
 * Listener for remote audio devices being added or removed, and for a device's connection status
 * with a reason.
 */
package com.miui.audiomonitor.distaudio.service;

import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;

public interface DistAudioCallback {
    void onDistAudioDeviceAdded(DistAudioDeviceInfo deviceInfo);

    void onDistAudioDeviceRemoved(DistAudioDeviceInfo deviceInfo);

    void onConnectionStatus(DistAudioDeviceInfo deviceInfo, int status, String reason);
}
