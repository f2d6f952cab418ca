/*
 * Stand-in for a callback interface of the distributed-hardware service app (com.milink.service).
 */
package com.xiaomi.dist.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.dist.hardware.data.HardwareInfo;

public interface IHardwareAddRemoveListener extends IInterface {
    void onError(int code, String msg) throws RemoteException;

    void onSuccess(HardwareInfo info) throws RemoteException;

    /**
     * Unlike a generated AIDL Stub: no attachInterface, no onTransact dispatch.
     */
    abstract class Stub extends Binder implements IHardwareAddRemoveListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
