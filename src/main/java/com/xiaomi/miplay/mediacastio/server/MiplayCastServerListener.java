/*
 * Gives six server callbacks of MiplayCastListener empty bodies, so a subclass overrides only the
 * events it cares about and the rest are ignored.
 */
package com.xiaomi.miplay.mediacastio.server;

import android.view.Surface;

import com.xiaomi.miplay.mediacastio.common.MiplayCastListener;

public abstract class MiplayCastServerListener extends MiplayCastListener{
    @Override
    public void onStarted(int i) {

    }

    @Override
    public void onError(int i,int extra) {

    }

    @Override
    public void  onConnected() {

    }
    @Override
    public void  onDisconnected() {

    }
    @Override
    public void  onInfo(String what,String extra) {

    }

    @Override
    public void onOutSurface(Surface surface){

    }
}
