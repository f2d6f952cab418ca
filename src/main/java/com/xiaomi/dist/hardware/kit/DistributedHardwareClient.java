/*
 * Declares the operations of a client bound to one hardware type: adding and removing hardware,
 * associating with it, and queries returned as Futures. Outcomes of add, remove and association
 * calls arrive through the listener passed with each call, as either onSuccess or onError with a
 * code and message.
 */
package com.xiaomi.dist.hardware.kit;

import com.xiaomi.dist.hardware.data.AssociationInfo;
import com.xiaomi.dist.hardware.data.HardwareInfo;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Client of the distributed-hardware service for one hardware type, acquired from ClientManager.
 * Results come back on the client's own threads.
 */
public interface DistributedHardwareClient {
    void addHardware(HardwareInfo hardwareInfo, HardwareAddRemoveListener listener);

    void associate(HardwareInfo hardwareInfo, AssociationListener listener, int flag);

    void reassociate(AssociationInfo associationInfo, AssociationListener listener, int flag);

    void disassociate(AssociationInfo associationInfo, AssociationListener listener);

    void disassociate(HardwareInfo hardwareInfo, AssociationListener listener);

    void removeHardware(HardwareInfo hardwareInfo, HardwareAddRemoveListener listener);

    /**
     * Future.get blocks the caller until the service answers, so it should not be called on a
     * thread the results are delivered on.
     */
    Future<List<AssociationInfo>> getAssociations();

    Future<List<HardwareInfo>> getLocalHardwares();

    Future<List<HardwareInfo>> getRemoteHardwares();

    Future<Boolean> checkPermission(AssociationInfo associationInfo);

    interface HardwareAddRemoveListener {
        void onSuccess(HardwareInfo hardwareInfo);

        void onError(int code, String msg);
    }

    /**
     * onSuccess is generic in T, so the listener gets no compile-time check of the result type and
     * must cast to what the call delivers.
     */
    interface AssociationListener {
        <T> void onSuccess(T t);

        void onError(int code, String msg);
    }
}
