/*
 * Binder stub for recorder service callbacks whose state, error and amplitude methods all have
 * empty bodies, so every callback it receives is accepted and ignored.
 */
package com.xiaomi.xms.ai.recorder.callback;

import android.os.RemoteException;

import com.android.soundrecorder.ai.base.IAIRecorderServiceCallback;

public class AIRecorderServiceCallback extends IAIRecorderServiceCallback.Stub {
    @Override
    public void onStateChanged(int state, long duration) throws RemoteException {

    }

    @Override
    public void onErrorOccurred(int errCode, String errMsg) throws RemoteException {

    }

    @Override
    public void onAmplitudeChanged(double percent, int amplitude) throws RemoteException {

    }
}
