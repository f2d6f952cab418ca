/*
 * Stand-in for the binder interface of the distributed-hardware service app (com.milink.service).
 * Only the calls the app makes; the service runs in this process, so no parceling proxy.
 */
package com.xiaomi.dist.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.dist.hardware.data.AssociationInfo;
import com.xiaomi.dist.hardware.data.HardwareInfo;

import java.util.List;

public interface IDistributeHardwareService extends IInterface {
    void addHardware(HardwareInfo info, IHardwareAddRemoveListener listener) throws RemoteException;

    void associate(HardwareInfo info, IHardwareAssociationListener listener, int flag) throws RemoteException;

    void reassociate(AssociationInfo info, IHardwareAssociationListener listener, int flag) throws RemoteException;

    void disassociateByAssociation(AssociationInfo info, IHardwareAssociationListener listener)
            throws RemoteException;

    void disassociateByHardware(HardwareInfo info, IHardwareAssociationListener listener) throws RemoteException;

    void removeHardware(HardwareInfo info, IHardwareAddRemoveListener listener) throws RemoteException;

    List<AssociationInfo> getAssociations(int dhType) throws RemoteException;

    List<HardwareInfo> getLocalHardwares(int dhType) throws RemoteException;

    List<HardwareInfo> getRemoteHardwares(int dhType) throws RemoteException;

    List<HardwareInfo> getRemoteHardwaresV2(int dhType, int policy) throws RemoteException;

    boolean checkPermission(AssociationInfo info) throws RemoteException;

    int init(int dhType, String packageName, IHardwareStateChangeListener listener) throws RemoteException;

    int initV2(int dhType, int policy, String packageName, IHardwareStateChangeListener listener)
            throws RemoteException;

    void release(int dhType) throws RemoteException;

    /**
     * Unlike a generated AIDL Stub, this one overrides no onTransact, so calls sent through
     * transact reach none of the methods, and asInterface gives null, not a proxy, for a binder
     * from another process.
     */
    abstract class Stub extends Binder implements IDistributeHardwareService {
        private static final String DESCRIPTOR = "com.xiaomi.dist.hardware.IDistributeHardwareService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDistributeHardwareService asInterface(IBinder binder) {
            return binder == null ? null : (IDistributeHardwareService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
