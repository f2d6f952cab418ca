/*
 * Stores the application context in a static field during onCreate; getAppContext returns null
 * before that.
 */
package com.miui.audiomonitor;

import android.app.Application;
import android.content.Context;

public class AudiomonitorApplication extends Application {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
