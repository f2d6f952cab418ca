/*
 * Bound service that hands clients the distributed-audio binder and keeps itself in the
 * foreground. Creation fetches the shared manager and builds the binder around this service's
 * context. Each start command promotes the service with a quiet notification, and destruction
 * releases the manager. onBind returns the binder built in onCreate, so binding depends on
 * creation having run first, which the platform does before any bind.
 */
package com.miui.audiomonitor.distaudio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.miui.audiomonitor.distaudio.IDistAudioService;

public class DistAudioService extends Service  {

    private static final String TAG = "DAS_MiDistAudioService";

    /**
     * Static, so it is shared by every instance of this service; onDestroy releases whichever
     * instance the latest creation stored.
     */
    private static IDistAudioManager mDistAudioManager;

    private Context mContext;
    private IDistAudioService.Stub mBinder;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "service onCreate");
        mContext = this;
        mDistAudioManager = IDistAudioManager.getInstance(mContext);
        mBinder = new IDistAudioServiceStubImpl(mContext);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: DistAudioService have started!!!");
        // With the fixed notification id 1, repeated start commands replace the same foreground
        // notification instead of adding new ones.
        startForeground(1, getDefaultNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "service onDestroy");
        mDistAudioManager.release();
        super.onDestroy();
    }

    private static Notification getDefaultNotification(Context ctx) {
        // Low importance, with lights and vibration off, keeps the ongoing notification silent and
        // out of the way.
        NotificationChannel channel = new NotificationChannel("DistAudioService", "DistAudioService",
                NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
        return new Notification.Builder(ctx, channel.getId())
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setLocalOnly(true)
                .setDefaults(0)
                .setContentTitle("DistAudioService")
                .setContentText("run in the background")
                .setPriority(Notification.PRIORITY_MIN)
                .build();
    }
}
