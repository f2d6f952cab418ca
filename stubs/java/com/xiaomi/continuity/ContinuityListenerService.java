/*
 * Stand-in for the continuity SDK's ContinuityListenerService: the service the continuity runtime
 * binds to notify an app (service online, connection request). The intent it binds with is handed
 * to onNotify.
 */
package com.xiaomi.continuity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ContinuityListenerService extends Service {

    public void onNotify(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        onNotify(intent);
        return null;
    }
}
