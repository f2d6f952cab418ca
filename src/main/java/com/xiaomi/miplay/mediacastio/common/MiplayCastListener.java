/*
 * A subclass overrides only the events it handles and silently drops the rest. onStarted carries a
 * port number and onReceiveData a MediaData object.
 */
package com.xiaomi.miplay.mediacastio.common;

import android.view.Surface;

/**
 * Base of the cast client and server listeners: every event is ignored unless overridden.
 */
public abstract class MiplayCastListener {
    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onStarted(int port) {
    }

    public void onError(int what, int extra) {
    }

    public void onInfo(String what, String extra) {
    }

    public void onReceiveData(MediaData data) {
    }

    public void onOutSurface(Surface surface) {
    }
}
