/*
 * Holds a single SharedPreferences instance, the private file "data", behind a lazily created
 * singleton. getInstance keeps only the application context, so the singleton never holds an
 * activity.
 */
package com.miui.audiomonitor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in the private "data" preferences with the switches.
 */
public class Settings {
    private static Settings sInstance;
    private final SharedPreferences mPreferences;

    private Settings(Context context) {
        mPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first callers cannot create two instances; the context passed after the
     * first call is ignored.
     */
    public static synchronized Settings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Settings(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // write failure is not reported to the caller.
        mPreferences.edit().putString(key, value).apply();
    }
}
