/*
 * A no-argument signal, carrying neither a binder nor a component name.
 */
package com.xiaomi.xms.ai.recorder.callback;

/**
 * Runs once when a pending bindService call has connected.
 */
public interface BindServiceCallback {
    void onServiceConnected();
}
