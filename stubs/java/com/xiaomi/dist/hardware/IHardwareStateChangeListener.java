/*
 * Stand-in for the state callback of the distributed-hardware service app (com.milink.service).
 */
package com.xiaomi.dist.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.dist.hardware.data.AssociationInfo;
import com.xiaomi.dist.hardware.data.HardwareInfo;

public interface IHardwareStateChangeListener extends IInterface {
    void onAssociationInfoChange(AssociationInfo info) throws RemoteException;

    void onHardwareInfoChange(HardwareInfo info, int changeType) throws RemoteException;

    void onHardwareOffline(HardwareInfo info) throws RemoteException;

    void onHardwareOnline(HardwareInfo info) throws RemoteException;

    /**
     * Unlike a generated AIDL Stub: no attachInterface, no onTransact dispatch.
     */
    abstract class Stub extends Binder implements IHardwareStateChangeListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
