/*
 * Receives the continuity notifications delivered to this service and logs each intent's action
 * after the base class has handled it.
 */
package com.miui.audiomonitor.distaudio.message;

import android.content.Intent;
import android.util.Log;

import com.xiaomi.continuity.ContinuityListenerService;

import java.util.Objects;

public class StaticConfigService extends ContinuityListenerService {
    private static final String TAG = "DistRpcStaticConfigService";

    @Override
    public void onNotify(Intent i) {
        super.onNotify(i);
        Log.d(TAG, "i.getAction():" + i.getAction());
        // Both actions are recognised but need no handling here
        if(Objects.equals(i.getAction(), "com.xiaomi.continuity.action.SERVICE_ONLINE")){
        }else if(Objects.equals(i.getAction(), "com.xiaomi.continuity.action.REQUEST_CONNECTION")){
        }
    }
}
