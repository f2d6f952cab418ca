/*
 * Adapts the platform ServiceListener to four separate callbacks, so a caller can handle only the
 * service and device events it cares about. Callbacks are attached with chained setters that each
 * return this. Each platform event is logged and passed on unchanged to its callback. An event
 * whose callback was never set is dropped without logging.
 */
package com.miui.audiomonitor.distaudio.message;

import android.util.Log;

import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.ServiceListener;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

public class FunctionServiceListener implements ServiceListener {
    private static final String TAG = "FunctionServiceListener";

    private FunctionServiceListener.OnServiceOnlineListener mOnServiceOnlineListener;
    private FunctionServiceListener.OnServiceOfflineListener mOnServiceOfflineListener;
    private FunctionServiceListener.OnDeviceChangedListener mOnDeviceChangedListener;
    private FunctionServiceListener.OnServiceChangedListener mOnServiceChangedListener;

    /**
     * Marked functional so it can be a lambda or method reference; the other three interfaces also
     * have a single method and accept lambdas the same way.
     */
    @FunctionalInterface
    interface OnServiceOnlineListener {
        void onServiceOnline(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo);
    }

    interface OnServiceOfflineListener {
        void onServiceOffline(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo, int reason);
    }

    interface OnDeviceChangedListener {
        void onDeviceChanged(TrustedDeviceInfo deviceInfo);
    }

    interface OnServiceChangedListener {
        void onServiceChanged(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo);
    }

    /**
     * Returns this so the setters can be chained when the listener is built. Setting again
     * replaces the earlier callback, and passing null turns that event off.
     */
    public FunctionServiceListener setOnServiceOnlineListener(
            FunctionServiceListener.OnServiceOnlineListener onServiceOnlineListener) {
        mOnServiceOnlineListener = onServiceOnlineListener;
        return this;
    }

    public FunctionServiceListener setOnServiceOfflineListener(
            FunctionServiceListener.OnServiceOfflineListener onServiceOfflineListener) {
        mOnServiceOfflineListener = onServiceOfflineListener;
        return this;
    }

    public FunctionServiceListener setOnDeviceChangedListener(
            FunctionServiceListener.OnDeviceChangedListener onDeviceChangedListener) {
        mOnDeviceChangedListener = onDeviceChangedListener;
        return this;
    }

    public FunctionServiceListener setOnServiceChangedListener(
            FunctionServiceListener.OnServiceChangedListener onServiceChangedListener) {
        mOnServiceChangedListener = onServiceChangedListener;
        return this;
    }

    @Override
    public void onServiceOnline(BusinessServiceInfo info, TrustedDeviceInfo trustedDeviceInfo) {
        // The null check makes every callback optional; the log line sits inside it, so ignored
        // events leave no trace.
        if (mOnServiceOnlineListener != null) {
            Log.d(TAG, "onServiceOnline()");
            mOnServiceOnlineListener.onServiceOnline(info, trustedDeviceInfo);
        }
    }

    @Override
    public void onServiceOffline(BusinessServiceInfo info, TrustedDeviceInfo trustedDeviceInfo, int reason) {
        if (mOnServiceOfflineListener != null) {
            Log.d(TAG, "onServiceOffline()");
            mOnServiceOfflineListener.onServiceOffline(info, trustedDeviceInfo, reason);
        }
    }

    @Override
    public void onDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) {
        if (mOnDeviceChangedListener != null) {
            Log.d(TAG, "onDeviceChanged()");
            mOnDeviceChangedListener.onDeviceChanged(trustedDeviceInfo);
        }
    }

    @Override
    public void onServiceChanged(BusinessServiceInfo info, TrustedDeviceInfo trustedDeviceInfo) {
        if (mOnServiceChangedListener != null) {
            Log.d(TAG, "onServiceChanged()");
            mOnServiceChangedListener.onServiceChanged(info, trustedDeviceInfo);
        }
    }
}
