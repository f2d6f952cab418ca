/*
 * Drives the call-recording status-bar icon and the notification shown when a recording ends. The
 * constructor stores the context in a static field, fetches the notification and status bar
 * services, and registers the "app_incall" channel that every notification here is posted on.
 * notifyCallRecord and cancelCallRecord toggle the icon slot. updateCallRecordNotification hands
 * the result to a background task, which builds the notification in updateNotification, adds LED
 * settings in configureLedNotification and posts it. The unread count is read from the Recordings
 * provider and written back to it under the "app_rec" type.
 */
package com.miui.audiomonitor.voiprecord.notification;

import android.app.MiuiNotification;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.os.SystemClock;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.SimpleTask;
import com.miui.audiomonitor.ThreadUtil;

import java.io.File;

import miui.content.res.IconCustomizer;
import miui.provider.Recordings;

public class RecorderNotificationMgr {
    private static final String LOG_TAG = "RecorderNotificationMgr";
    protected static final boolean DBG = false;

    private static final int CALL_RECORD_NOTIFICATION_START = 10000;
    /**
     * Per-instance flag, so repeated notify or cancel calls reach the StatusBarManager only when
     * the icon's state actually changes.
     */
    private boolean mShowingCallRcordIcon;

    protected NotificationManager mNotificationManager;
    private StatusBarManager mStatusBarManager;
    /**
     * Static and overwritten by every constructor call; init() builds the singleton from whatever
     * context was stored last, so a constructor must have run first.
     */
    protected static Context mContext;
    protected static RecorderNotificationMgr sInstance;
    private static final String SLOT_CALLRECORD = "app_record";
    private static final String NOTIFICATION_CHANNEL_ID = "app_incall";
    private static final String NOTIFICATION_REC_TYPE = "app_rec";
    public RecorderNotificationMgr(Context context){
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mStatusBarManager = (StatusBarManager)mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        createInCallNotificationChannel(mContext);
    }
    /**
     * Creates the shared instance once under the class lock; a direct constructor call does not
     * set sInstance.
     */
    static RecorderNotificationMgr init() {
        synchronized (RecorderNotificationMgr.class) {
            if (sInstance == null) {
                sInstance = new RecorderNotificationMgr(mContext);
            }
            return sInstance;
        }
    }

    public void notifyCallRecord() {
        if (!mShowingCallRcordIcon) {
            mStatusBarManager.setIconVisibility(SLOT_CALLRECORD, true);
            mShowingCallRcordIcon = true;
        }
    }

    public void cancelCallRecord() {
        if (mShowingCallRcordIcon) {
            mStatusBarManager.setIconVisibility(SLOT_CALLRECORD, false);
            mShowingCallRcordIcon = false;
        }
    }

    public void updateCallRecordNotification(final boolean success, final String message, final String fileName) {
        ThreadUtil.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SimpleTask<Void>() {
                    @Override
                    protected Void doInBackground() {
                        updateNotification(success,message,fileName);
                        return null;
                    }
                }.withTag("task_update_record_notification").run(5000L,false,null);
            }
        });
    }

    /**
     * Runs on the background task. The unread count is the provider's value plus one, or 1 if the
     * read fails: for example, 2 stored unread gives 3, the plural "complete" text formatted with
     * 3, and 3 written back. The message is replaced only on success with a file name; otherwise
     * the caller's text is shown as given.
     */
    private void updateNotification(boolean success, String message, String fileName) {
        Intent intent = new Intent();
        int cntUnread;
        try{
            cntUnread = Recordings.getNotificationUnreadCount(mContext,NOTIFICATION_REC_TYPE)+1;
        } catch (Exception e) {
            cntUnread = 1;
            Log.e(LOG_TAG,"getNotificationUnreadCount fail",e);
        }
        // With a file name, tapping opens the recorder preview for the file's directory. Without
        // one, tapping opens storage settings. The pending intent takes this call's extras.
        if (!TextUtils.isEmpty(fileName)) {
            intent.setClassName("com.android.soundrecorder","com.android.soundrecorder.RecordPreviewActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setAction(Intent.ACTION_PICK);
            intent.putExtra("extra_rectype",NOTIFICATION_REC_TYPE);
            intent.putExtra("extra_dirpath",new File(fileName).getParent());
            if (success) {
                if (cntUnread > 1) {
                    message = mContext.getString(R.string.call_recording_notification_complete_other,cntUnread);
                } else {
                    message = mContext.getString(R.string.call_recording_notification_complete_one);
                }
                try {
                    // Stored only for a successful recording with a file, so failures and results
                    // without a file do not raise the count.
                    Recordings.setNotificationUnreadCount(mContext,NOTIFICATION_REC_TYPE,cntUnread,null);
                } catch (Exception e) {
                    Log.e(LOG_TAG,"setNotificationUnreadCount fail",e);
                }
            }
        } else {
            intent.setClassName("com.android.settings","com.android.settings.Settings$StorageSettingsActivity");
        }
        BitmapDrawable drawable = IconCustomizer.getCustomizedIcon(mContext,"com.android.soundrecorder.png");
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setLargeIcon(drawable != null ? drawable.getBitmap() : null).
                setWhen(System.currentTimeMillis()).
                setSmallIcon(R.drawable.voip_app_icon).setTicker(message).
                setContentTitle(mContext.getString(
                        success ? R.string.call_recording_notification_title:
                        R.string.call_recording_notification_title_error)).
                setContentText(message).
                setContentIntent(PendingIntent.getActivity(mContext,0,intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Must match the channel registered in the constructor, because on Android 8 and later a
        // notification posted to an unknown channel is not shown.
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        Notification notification = builder.build();
        MiuiNotification.getExtraNotification(notification).customizedIcon = true;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (success) {
            // Only success notifications, the ones counted in the unread total, get this dismiss
            // broadcast with the same "app_rec" type.
            intent = new Intent("com.android.soundrecorder.action.CANCEL_NOTIFICATION");
            intent.putExtra("extra_rectype", NOTIFICATION_REC_TYPE);
            notification.deleteIntent = PendingIntent.getBroadcast(mContext,0,intent,PendingIntent.FLAG_IMMUTABLE);
        }
        configureLedNotification(notification);
        // All success notifications share ID 10000, so each new one replaces the last and shows
        // the running count. Failures use the uptime in milliseconds cast to int, so each is
        // posted under its own ID instead of replacing the success entry.
        mNotificationManager.notify(success ?
                CALL_RECORD_NOTIFICATION_START : (int) SystemClock.elapsedRealtime(),
                notification);
    }

    /**
     * Colour and frequency come from system settings, with the MiuiSettings defaults as fallback.
     * getLedPwmOffOn turns the frequency into durations, read here as off at index 0 and on at
     * index 1.
     */
    protected void configureLedNotification(Notification note) {
        note.flags |= Notification.FLAG_SHOW_LIGHTS;
        note.ledARGB = Settings.System.getInt(mContext.getContentResolver(),
                "call_breathing_light_color",
                MiuiSettings.System.CALL_BREATHING_LIGHT_COLOR_DEFAULT);
        int freq = Settings.System.getInt(mContext.getContentResolver(),
                "call_breathing_light_freq",
                MiuiSettings.System.CALL_BREATHING_LIGHT_FREQ_DEFAULT);
        int[] off_on = MiuiNotification.getLedPwmOffOn(freq);
        note.ledOffMS = off_on[0];
        note.ledOnMS = off_on[1];
    }
    /**
     * Maximum importance with lights, no badge, no vibration and a null sound, so recording
     * notifications can pop up silently; with an existing ID the platform keeps the channel's
     * settings.
     */
    public static void  createInCallNotificationChannel(Context context) {
        CharSequence name = context.getText(R.string.call_recording_notification_title);
        int importance = NotificationManager.IMPORTANCE_MAX;

        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        mChannel.setShowBadge(false);
        mChannel.enableLights(true);
        mChannel.enableVibration(false);
        mChannel.setSound(null, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());

        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(mChannel);
    }

    private void log(String msg) {
        Log.d(LOG_TAG, msg);
    }
}
