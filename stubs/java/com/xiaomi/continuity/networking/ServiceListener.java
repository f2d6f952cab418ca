/*
 * Stand-in for the continuity SDK's ServiceListener (see NetworkingManager): events about trusted
 * devices and their services.
 */
package com.xiaomi.continuity.networking;

public interface ServiceListener {
    void onServiceOnline(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo);

    void onServiceOffline(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo, int reason);

    void onDeviceChanged(TrustedDeviceInfo deviceInfo);

    void onServiceChanged(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo);
}
