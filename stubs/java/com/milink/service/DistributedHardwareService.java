/*
 * Stand-in for the distributed-hardware service app (package com.milink.service): reports the MIC
 * and SPEAKER of each peer that the continuity loopback setting names (continuity.peers, see
 * com.xiaomi.continuity.LoopbackSetting), keeps the associations the app asks for, and calls the
 * listeners on its own thread, as a binder call from the other app would arrive.
 */
package com.milink.service;

import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.continuity.LoopbackSetting;
import com.xiaomi.dist.hardware.IDistributeHardwareService;
import com.xiaomi.dist.hardware.IHardwareAddRemoveListener;
import com.xiaomi.dist.hardware.IHardwareAssociationListener;
import com.xiaomi.dist.hardware.IHardwareStateChangeListener;
import com.xiaomi.dist.hardware.data.AssociationInfo;
import com.xiaomi.dist.hardware.data.DHType;
import com.xiaomi.dist.hardware.data.HardwareInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DistributedHardwareService extends IDistributeHardwareService.Stub {
    private static final String TAG = "MilinkDistHardware";
    /** 16 kHz mono 16-bit, the format both audio streams use. */
    private static final String AUDIO_ATTR = "{\"channels\":1,\"sampleRate\":16000,\"bitDepth\":16}";

    private final Map<Integer, IHardwareStateChangeListener> mListeners = new ConcurrentHashMap<>();
    private final Map<String, AssociationInfo> mAssociations = new ConcurrentHashMap<>();
    private final Map<Integer, Set<String>> mReported = new ConcurrentHashMap<>();
    private final ExecutorService mBinderThread = Executors.newSingleThreadExecutor();

    private static HardwareInfo hardware(LoopbackSetting.Device peer, DHType type) {
        return new HardwareInfo(type, peer.id + "/" + type, peer.id, AUDIO_ATTR, peer.id, peer.name, peer.type);
    }

    private static DHType type(int dhType) {
        for (DHType type : DHType.values()) {
            if (type.getType() == dhType) {
                return type;
            }
        }
        throw new IllegalArgumentException("dhType " + dhType);
    }

    /**
     * Compares the setting's peers with those already reported and tells the listeners which
     * hardware came online and which went offline.
     */
    public void refresh() {
        mListeners.forEach((dhType, listener) -> mBinderThread.execute(() -> {
            Set<String> reported = mReported.computeIfAbsent(dhType, k -> new HashSet<>());
            Set<String> now = new HashSet<>();
            try {
                for (LoopbackSetting.Device peer : LoopbackSetting.peers()) {
                    now.add(peer.id);
                    if (reported.add(peer.id)) {
                        listener.onHardwareOnline(hardware(peer, type(dhType)));
                    }
                }
                for (String id : new ArrayList<>(reported)) {
                    if (!now.contains(id)) {
                        reported.remove(id);
                        listener.onHardwareOffline(new HardwareInfo(type(dhType), id + "/" + type(dhType), id,
                                AUDIO_ATTR, id, id, 0));
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "listener failed", e);
            }
        }));
    }

    @Override
    public int init(int dhType, String packageName, IHardwareStateChangeListener listener) {
        Log.i(TAG, "init " + type(dhType) + " for " + packageName);
        mListeners.put(dhType, listener);
        mReported.remove(dhType);
        refresh();
        return 1;
    }

    @Override
    public int initV2(int dhType, int policy, String packageName, IHardwareStateChangeListener listener) {
        return init(dhType, packageName, listener);
    }

    @Override
    public void release(int dhType) {
        mListeners.remove(dhType);
    }

    @Override
    public List<HardwareInfo> getRemoteHardwares(int dhType) {
        List<HardwareInfo> list = new ArrayList<>();
        for (LoopbackSetting.Device peer : LoopbackSetting.peers()) {
            list.add(hardware(peer, type(dhType)));
        }
        return list;
    }

    @Override
    public List<HardwareInfo> getRemoteHardwaresV2(int dhType, int policy) {
        return getRemoteHardwares(dhType);
    }

    /** This device offers no hardware to others. */
    @Override
    public List<HardwareInfo> getLocalHardwares(int dhType) {
        return new ArrayList<>();
    }

    @Override
    public List<AssociationInfo> getAssociations(int dhType) {
        return new ArrayList<>(mAssociations.values());
    }

    @Override
    public boolean checkPermission(AssociationInfo info) {
        return mAssociations.containsKey(info.getRemoteDeviceId());
    }

    @Override
    public void associate(HardwareInfo info, IHardwareAssociationListener listener, int flag) {
        associate(info.getDeviceId(), listener);
    }

    @Override
    public void reassociate(AssociationInfo info, IHardwareAssociationListener listener, int flag) {
        associate(info.getRemoteDeviceId(), listener);
    }

    private void associate(String deviceId, IHardwareAssociationListener listener) {
        mBinderThread.execute(() -> {
            try {
                if (LoopbackSetting.peer(deviceId) == null) {
                    listener.onError(1, "unknown device " + deviceId);
                    return;
                }
                AssociationInfo association = new AssociationInfo(deviceId, 1);
                mAssociations.put(deviceId, association);
                listener.onSuccess(association);
            } catch (RemoteException e) {
                Log.e(TAG, "associate", e);
            }
        });
    }

    @Override
    public void disassociateByAssociation(AssociationInfo info, IHardwareAssociationListener listener) {
        disassociate(info.getRemoteDeviceId(), listener);
    }

    @Override
    public void disassociateByHardware(HardwareInfo info, IHardwareAssociationListener listener) {
        disassociate(info.getDeviceId(), listener);
    }

    private void disassociate(String deviceId, IHardwareAssociationListener listener) {
        mAssociations.remove(deviceId);
        mBinderThread.execute(() -> {
            try {
                listener.onSuccess(new AssociationInfo(deviceId, 0));
            } catch (RemoteException e) {
                Log.e(TAG, "disassociate", e);
            }
        });
    }

    /** Only the service's own hardware exists; adding or removing other hardware is refused. */
    @Override
    public void addHardware(HardwareInfo info, IHardwareAddRemoveListener listener) throws RemoteException {
        listener.onError(-1, "not supported");
    }

    @Override
    public void removeHardware(HardwareInfo info, IHardwareAddRemoveListener listener) throws RemoteException {
        listener.onError(-1, "not supported");
    }
}
