/*
 * Relays broadcasts to MiuiVoipRecorderService. The record-state-changed action starts the service
 * with the state, pkg and source extras copied over, and the shutdown action stops it.
 */
package com.miui.audiomonitor.voiprecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VoipRecordIntentReceiver extends BroadcastReceiver {
    /**
     * Overwritten on every broadcast and used only to start the service.
     */
    private Context mContext;

    public static final String TAG = "VoipRecordIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Missing extras default to state 0, pkg null and source -1, and these defaults are
        // forwarded unchanged.
        int state = intent.getIntExtra("state", 0);
        Log.d(TAG, "onReceive(), action : " + intent.getAction() + ", state : " + state);
        String action = intent.getAction();
        String pkg = intent.getStringExtra("pkg");
        int source = intent.getIntExtra("source", -1);
        Log.d(TAG, "receive intent: " + intent);
        Log.d(TAG, "receive action: " + action);
        if (action.equals("miui.media.AUDIO_VOIP_RECORD_STATE_CHANGED_ACTION")) {
            // Forward the new record state to the recorder service
            Intent serviceStartedIntent = new Intent(context, MiuiVoipRecorderService.class);
            serviceStartedIntent.putExtra("state", state);
            serviceStartedIntent.putExtra("pkg", pkg);
            serviceStartedIntent.putExtra("source", source);
            mContext.startService(serviceStartedIntent);
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            Intent serviceShutdownIntent = new Intent(context, MiuiVoipRecorderService.class);
            context.stopService(serviceShutdownIntent);
        }
    }
}
