/*
 * Foreground service that drives CSAudioManager. Each start command puts the service in the
 * foreground with a low-importance notification, reads the type extra and starts the manager in
 * bluetooth, starnet or normal mode. Starnet mode also registers a non-exported receiver for the
 * STARNET54 action, so codec type broadcasts reach the manager. onDestroy stops the manager and
 * unregisters that receiver.
 */
package com.miui.audiomonitor.csaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

public class CSAudioService extends Service {
    private static final String TAG = "CSAudioService";
    /**
     * Static and set in onCreate, which runs before onStartCommand, so the manager singleton gets
     * this service as its context.
     */
    private static Context mContext;
    private static CSAudioManager mCSAudioManager;
    CSAudioIntentReceiver mreceiver;
    public CSAudioService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"onBind");
        return null;
    }
    @Override
    public void onCreate() {
        Log.i(TAG, "service onCreate");
        mContext = this;
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        mCSAudioManager = CSAudioManager.getInstance(mContext);
        int value;
        // Notification id 1 is reused, so repeated start commands update the same notification
        // instead of posting new ones.
        startForeground(1, getDefaultNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        // a sticky restart has no intent and starts the normal mode, as a missing type does
        value = intent == null ? INTNStream.Mode.NORMAL : intent.getIntExtra("type", INTNStream.Mode.NORMAL);
        switch (value){
            case INTNStream.Mode.BLUETOOTH:
                Log.i(TAG,"in bluetooth mode!");
                mCSAudioManager.start(INTNStream.Mode.BLUETOOTH);
                break;
            case INTNStream.Mode.STARNET:
                Log.i(TAG,"in 54_starnet mode!");
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.miui.audiomonitor.csaudio.STARNET54");
                // Any receiver from an earlier starnet command is unregistered first, so at most
                // one stays registered. Bluetooth and normal commands leave an earlier one in
                // place until onDestroy.
                if (mreceiver != null)
                    unregisterReceiver(mreceiver);
                mreceiver = new CSAudioIntentReceiver();
                this.registerReceiver(mreceiver,filter, Context.RECEIVER_NOT_EXPORTED);
                Log.i(TAG,"CSAudioIntentReceiver registerReceiver");
                mCSAudioManager.start(INTNStream.Mode.STARNET);
                Log.i(TAG,"CSAudioIntentReceiver!");
                break;
            default:
                Log.i(TAG,"in normal mode!");
                mCSAudioManager.start(INTNStream.Mode.NORMAL);
                break;
        }
        // By default this result lets the system restart the service after it is killed, which is
        // why a null intent is handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "service onDestroy");
        // Stops the shared manager, which turns the satellite audio parameter off and stops the
        // CsTransfer server.
        mCSAudioManager.stop();

        if (mreceiver != null)
            unregisterReceiver(mreceiver);
        super.onDestroy();
    }

    /**
     * Runs on every start command; creating a channel whose id already exists keeps the existing
     * channel rather than adding a second one.
     */
    private static Notification getDefaultNotification(Context ctx) {
        String mChannelName = "CSAudioService";
        NotificationChannel notificationChannel =
                new NotificationChannel(mChannelName, mChannelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(notificationChannel);
        Notification.Builder recordingNotificationBuilder =
                new Notification.Builder(ctx, mChannelName)
                        .setSmallIcon(ctx.getApplicationInfo().icon)
                        .setLocalOnly(true)
                        .setDefaults(0)
                        .setContentTitle(mChannelName)
                        .setContentText("run in the background")
                        .setPriority(Notification.PRIORITY_MIN);
        return recordingNotificationBuilder.build();
    }

}
