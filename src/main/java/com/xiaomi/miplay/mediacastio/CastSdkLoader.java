/*
 * Loads the CastSdk-jni native library at most once per loader object: loadLibrary is
 * synchronized, and loadedLibs records names that are already loaded. The start and end of the
 * load are logged.
 */
package com.xiaomi.miplay.mediacastio;

import android.util.Log;

import java.util.HashSet;

public final class CastSdkLoader {
    public static final String TAG = StringBuilderUtil.newBuilder("Miplay_CastSDK ").append(CastSdkLoader.class.getSimpleName()).toString();
    public static CastSdkLoader instance;
    public HashSet loadedLibs;

    public CastSdkLoader() {
        loadedLibs = new HashSet();
    }

    public final synchronized void loadLibrary() {
        if (loadedLibs.contains("CastSdk-jni")) {
            return;
        }

        Log.d(TAG, new StringBuilder().append("loadLibrary ").append("CastSdk-jni").append(" start").toString());
        System.loadLibrary("CastSdk-jni");
        // The name is added only after System.loadLibrary returns, so a load that throws leaves
        // the name out and a later call tries again.
        loadedLibs.add("CastSdk-jni");
        Log.d(TAG, new StringBuilder().append("loadLibrary ").append("CastSdk-jni").append(" end").toString());
    }
}
