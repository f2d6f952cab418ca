/*
 * Binds to a cast service in another package and forwards its connection events to native code.
 * bindService sends an Intent with a fixed action and the caller's client id, stores that id, and
 * binds through the application context found by getCurApplication. onServiceConnected and
 * onServiceDisconnected then pass the handler given at construction, the stored id and the
 * component to the native callbacks. unBindService clears the stored id and releases the binding,
 * so it belongs after a successful bindService on the same instance.
 */
package com.xiaomi.miplay.mediacastio;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class NativeBinderClient implements ServiceConnection {

    private static String TAG = StringBuilderUtil.newBuilder("Miplay_CastSDK ") + NativeBinderClient.class.getName();
    /**
     * Both values are opaque to Java and are only handed back, unchanged, to the native callbacks.
     */
    private long client = 0;
    private long handler = 0;

    public NativeBinderClient(long handler){
        this.handler = handler;
        Log.d(TAG, "create client");
    }

    /**bind remote service*/
    public int bindService(String pkgName, long clientId) {
        // An empty package name fails with -1 before any Intent is built.
        if (pkgName.length() == 0) {
            return -1;
        }

        Intent intent = new Intent();
        intent.setPackage(pkgName);
        intent.setAction("com.xiaomi.miplay.cast.action.NATIVE");
        intent.putExtra("client_id",clientId);
        // Stored before binding so the later connection callbacks report the same id the Intent
        // carried.
        client = clientId;
        boolean result = getCurApplication().getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindService result:" + result +", client id:" + clientId);
        // Maps the platform's boolean result to 0 for success and -1 for failure.
        return result? 0 : -1;
    }


    @Override
    public void onBindingDied(ComponentName name) {
        ServiceConnection.super.onBindingDied(name);
    }

    @Override
    public void onNullBinding(ComponentName name) {
        ServiceConnection.super.onNullBinding(name);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        onServiceBinderConnected(handler, client, name, service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        onServiceBinderDisconnected(handler, client, name);
    }

    public void unBindService(long id){
        // Cleared before unbinding; the id argument is only logged.
        client = 0;

        getCurApplication().getApplicationContext().unbindService(this);
        Log.d(TAG, "unBindService client id:" + id);
    }

    private native void onServiceBinderConnected(long handler, long client, ComponentName name, IBinder service);
    private native void onServiceBinderDisconnected(long handler, long id, ComponentName name);



    /**
     * Finds the process's Application by reflection, first through
     * ActivityThread.currentApplication and, if that throws or yields null, through
     * AppGlobals.getInitialApplication; every exception is logged and swallowed, so the result is
     * null when both lookups fail.
     */
    public static Application getCurApplication() {
        Application curApp = null;
        try {
            final Class activityThreadClass = Class.forName("android.app.ActivityThread");
            final Method m = activityThreadClass.getDeclaredMethod("currentApplication");
            m.setAccessible(true);
            curApp =  (Application) m.invoke(null);
            Log.d(TAG, "curApp class1:"+curApp);
        } catch (Exception e) {
            Log.d(TAG, StringBuilderUtil.newBuilder("e:") + e.toString());
        }
        if (curApp != null) {
            return curApp;
        }

        try {
            // fall back to AppGlobals when ActivityThread gave nothing
            final Class cn = Class.forName("android.app.AppGlobals");
            final Method m = cn.getDeclaredMethod("getInitialApplication");
            m.setAccessible(true);
            curApp =  (Application) m.invoke(null);
            Log.d(TAG, "curApp class2:"+curApp);
        } catch (Exception e) {
            Log.d(TAG, StringBuilderUtil.newBuilder("e:") + e.toString());
        }
        return curApp;
    }
}
