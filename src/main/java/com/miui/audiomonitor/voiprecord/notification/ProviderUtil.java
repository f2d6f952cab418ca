/*
 * Passes a finished recording's path and duration to Recordings.notifyRecording without blocking
 * the caller. The work is posted to the UI thread, which starts a background SimpleTask tagged
 * "task_notify_record" to make the provider call. Any exception from the provider is logged and
 * dropped, so it never reaches the caller.
 */
package com.miui.audiomonitor.voiprecord.notification;

import android.content.Context;
import android.util.Log;

import com.miui.audiomonitor.SimpleTask;
import com.miui.audiomonitor.ThreadUtil;

import miui.provider.Recordings;

public class ProviderUtil {
    private static String TAG = "ProviderUtil";
    public ProviderUtil() {
    }

    public static void notifyRecording(Context context, String path, long duration) {
        ThreadUtil.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SimpleTask<Void>() {
                    @Override
                    protected Void doInBackground() {
                        try {
                            Log.i(TAG, "notifyRecording duration is: " + duration + "path is: " + path);
                            Recordings.notifyRecording(context,path,duration);
                        } catch (Exception e) {
                            Log.e(TAG,"Error when notify call recording",e);
                        }
                        return null;
                    }
                }.withTag("task_notify_record").run(5000L,false,null);
            }
        });

    }
}
