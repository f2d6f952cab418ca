/*
 * Placeholder service: onBind returns null, so a bind to it yields no interface.
 */
package com.miui.audiomonitor.distaudio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MetaDataService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
