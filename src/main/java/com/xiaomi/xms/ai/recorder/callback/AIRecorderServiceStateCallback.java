/*
 * Mirrors ServiceConnection's two methods, passing the raw binder on connect so the receiver can
 * build its own interface from it.
 */
package com.xiaomi.xms.ai.recorder.callback;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Told when the connection to the recorder service is made or lost.
 */
public interface AIRecorderServiceStateCallback {
    void onServiceConnected(ComponentName componentName, IBinder binder);

    void onServiceDisconnected(ComponentName componentName);
}
