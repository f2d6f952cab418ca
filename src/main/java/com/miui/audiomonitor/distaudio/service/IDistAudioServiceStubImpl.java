/*
 * Binder implementation of the distributed-audio service that passes each call, arguments
 * unchanged, to a device manager obtained when the object is built. It adds no checks, locking or
 * threading of its own. Results and exceptions are therefore exactly those of the manager, and
 * remote calls run on whatever thread the binder delivers them on.
 */
package com.miui.audiomonitor.distaudio.service;

import android.content.Context;
import android.os.RemoteException;

import com.miui.audiomonitor.distaudio.IDistAudioCallback;
import com.miui.audiomonitor.distaudio.IDistAudioService;
import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;
import com.miui.audiomonitor.distaudio.data.DistAudioRoute;

import java.util.List;

public class IDistAudioServiceStubImpl extends IDistAudioService.Stub {

    private static final String TAG = "IDistAudioServiceStubImpl";
    /**
     * Static, so each construction overwrites the context held for every instance, and the manager
     * field reads whatever value it holds at that moment.
     */
    private static Context mContext;
    // Initialized before the constructor body, so it uses the previously stored context
    private IDistAudioManager mDistAudioManager = IDistAudioManager.getInstance(mContext);

    public IDistAudioServiceStubImpl(Context context) {
        mContext = context;
    }

    @Override
    public void connectDistAudioDevice(DistAudioRoute route) {
        mDistAudioManager.connectDistAudioDevice(route);
    }

    @Override
    public void disconnectDistAudioDevice(DistAudioRoute route) {
        mDistAudioManager.disconnectDistAudioDevice(route);
    }

    @Override
    public List<DistAudioDeviceInfo> getDistAudioDevices() {
        return mDistAudioManager.getRemoteDevices();
    }

    @Override
    public DistAudioRoute getCurDistAudioRoute() {
        return mDistAudioManager.getCurDistAudioRoute();
    }

    @Override
    public void setMicMute(boolean state) {
        mDistAudioManager.setMicMute(state);
    }

    @Override
    public boolean getMicMute() {
        return mDistAudioManager.getMicMute();
    }

    @Override
    public void registerDistAudioCallback(String caller, IDistAudioCallback callback) throws RemoteException {
        // The caller string is the key under which the manager keeps the callback;
        // unregisterDistAudioCallback must pass the same string to remove it.
        mDistAudioManager.registerDistAudioCallback(caller, callback);
    }

    @Override
    public void unregisterDistAudioCallback(String caller) {
        mDistAudioManager.unregisterDistAudioCallback(caller);
    }

}
