/*
 * Takes a broadcast carrying a codecType extra and passes the value to the shared CSAudioManager
 * singleton, using 1 when the extra is missing.
 */
package com.miui.audiomonitor.csaudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CSAudioIntentReceiver extends BroadcastReceiver {
    public static final String TAG = "CSAudioIntentReceiver";
    private Context mContext;
    private static CSAudioManager mCSAudioManager;
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // The first call creates the manager, and creating it registers the CsTransfer data
        // listener.
        mCSAudioManager = CSAudioManager.getInstance(mContext);
        int codecType_default = 1;
        int codecType = intent.getIntExtra("codecType",codecType_default);
        Log.d(TAG, "onReceive(), action : " + intent.getAction() + ", codecType : " + codecType);
        mCSAudioManager.setSatelliteCodecType(codecType);
    }
}
