/*
 * Keeps a process-wide registry of distributed audio devices as remote hardware comes online and
 * goes offline, and reports device arrivals and removals to one registered callback. Hardware
 * events reach the inner listener, which forwards them to the static singleton. An online event
 * parses the hardware's JSON attributes and merges them into a single record per device id. An
 * offline event drops that device's whole record. Local identity, region and remote IP lookups go
 * through the networking manager obtained at construction, and association info and key arrays are
 * held for callers.
 */
package com.miui.audiomonitor.distaudio.resource;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;
import com.miui.audiomonitor.distaudio.data.DistAudioRoute;
import com.miui.audiomonitor.distaudio.data.DistHardwareInfo;
import com.miui.audiomonitor.distaudio.micast.MiCastServer;
import com.miui.audiomonitor.distaudio.service.DistAudioCallback;
import com.miui.audiomonitor.distaudio.utils.AndroidUtils;
import com.miui.audiomonitor.distaudio.utils.DeviceUtils;
import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.PropertyType;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.dist.hardware.data.AssociationInfo;
import com.xiaomi.dist.hardware.data.DHType;
import com.xiaomi.dist.hardware.data.HardwareInfo;
import com.xiaomi.dist.hardware.kit.HardwareStateChangeListener;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceManager {
    private static final String TAG = "DAS_DistAudioResourceManager";
    private final Context mContext;
    private NetworkingManager mNetworkingManager;
    private DistAudioCallback mDistAudioCallback;
    private MiCastServer mMiCastServer;
    public final HardwareStateChangeListenerImpl mHardwareStateChangeListenerImpl;
    /**
     * One record per device id, which gathers every hardware entry reported for that device; it is
     * public so other components read it directly, and release empties it.
     */
    public final ConcurrentHashMap<String, DistAudioDeviceInfo> mDistAudioDeviceMap = new ConcurrentHashMap<>();
    /**
     * Keyed by remote device id and filled both by the listener's association events and by
     * addAssociationInfo; the later write for an id replaces the earlier one.
     */
    private final Map<String, AssociationInfo> mAssociationInfoCache = new ConcurrentHashMap<>();

    // audio route -> stream
    private final ConcurrentHashMap<DistAudioRoute, DistAudioStream> mAudioRouteStream = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, DistAudioStream> mPhoneStreamMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, DistPadAudioStream> mPadStreamMap = new ConcurrentHashMap<>();

    /**
     * Holds only MIC hardware, keyed by device id, so a second MIC report for the same device
     * overwrites the first.
     */
    private final ConcurrentHashMap<String, HardwareInfo> mHardwareInfoMap = new ConcurrentHashMap<>();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance to another thread.
     */
    private static volatile ResourceManager sResourceManager = null;
    private byte[] localKey;
    private byte[] remoteKey;

    /**
     * Throws IllegalStateException when no networking manager is available, so getInstance
     * propagates the failure and the singleton stays unset.
     */
    private ResourceManager(Context context) {
        Log.i(TAG, "ResourceManager");
        mContext = AndroidUtils.getSafeContext(context);
        mHardwareStateChangeListenerImpl = new HardwareStateChangeListenerImpl();
        
        // 只获取NetworkingManager
        mNetworkingManager = NetworkingManager.getInstance(mContext);
        if (mNetworkingManager == null) {
            Log.e(TAG, "Failed to get NetworkingManager instance");
            throw new IllegalStateException("NetworkingManager initialization failed");
        }
    }

    /**
     * The context is used only when the instance is first created, and later calls ignore it; a
     * null context still throws NullPointerException even when an instance already exists.
     */
    public static ResourceManager getInstance(Context context) {
        Log.d(TAG, "getInstance: ");
        Objects.requireNonNull(context);

        if (sResourceManager == null) {
            synchronized (ResourceManager.class) {
                if (sResourceManager == null) {
                    sResourceManager = new ResourceManager(context);
                }
            }
        }
        return sResourceManager;
    }

    /**
     * Only one callback is held, so registering again replaces the previous one.
     */
    public void registerDistAudioDeviceChangeCallback(DistAudioCallback callback) {
        mDistAudioCallback = callback;
    }

    public void unRegisterDistAudioDeviceChangeCallback() {
        mDistAudioCallback = null;
    }

    public void setMiplayServer(MiCastServer miCastServer) {
        this.mMiCastServer = miCastServer;
    }

    public MiCastServer getMiplayServer() {
        return mMiCastServer;
    }

    public DistAudioDeviceInfo getDevice(String deviceId) {
        return mDistAudioDeviceMap.get(deviceId);
    }

    public boolean containDevice(String devId) {
        return mDistAudioDeviceMap.containsKey(devId);
    }

    /**
     * Copies the type, owner and id directly and parses the attribute JSON with Gson. Malformed
     * JSON is logged and yields null, which callers must check before using the result.
     */
    public DistHardwareInfo serializeHardwareInfo(HardwareInfo hardwareInfo) {
        try {
            DistHardwareInfo distHw = new DistHardwareInfo();
            distHw.dhType = String.valueOf(hardwareInfo.getDhType());
            distHw.dhOwner = hardwareInfo.getDhOwner();
            distHw.dhId = hardwareInfo.getDhId();
            Gson gson = new Gson();
            distHw.attr = gson.fromJson(hardwareInfo.getDhAttr(), DistHardwareInfo.Attribute.class);
            return distHw;
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "serializeHardwareInfo error: ", e);
        }
        return null;
    }

    public DistAudioDeviceInfo buildDevFromHdInfo(HardwareInfo hardwareInfo) {
        return new DistAudioDeviceInfo.Builder()
                .setDeviceId(hardwareInfo.getDeviceId())
                .setDeviceName(DeviceUtils.getDeviceName(hardwareInfo, mContext))
                .setDeviceType(hardwareInfo.getDeviceType())
                .build();
    }

    private TrustedDeviceInfo getLocalDeviceInfo() {
        if (mNetworkingManager == null) {
            Log.e(TAG, "mNetworkingManager is null");
            return null;
        }
        TrustedDeviceInfo localDeviceInfo = mNetworkingManager.getLocalDeviceInfo();
        if (localDeviceInfo == null) {
            Log.e(TAG, "getLocalDeviceInfo: localDeviceInfo is null");
            return null;
        }
        return localDeviceInfo;
    }

    /**
     * Returns -1 when the local device info can't be obtained.
     */
    public int getLocalDeviceType() {
        TrustedDeviceInfo localDeviceInfo = getLocalDeviceInfo();
        return localDeviceInfo != null ? localDeviceInfo.getDeviceType() : -1;
    }

    /**
     * Falls back to the literal string "null" rather than a null reference, so
     * getLocalDeviceRegion always passes a non-null id.
     */
    public String getLocalDeviceId() {
        TrustedDeviceInfo localDeviceInfo = getLocalDeviceInfo();
        return localDeviceInfo != null ? localDeviceInfo.getDeviceId() : "null";
    }

    public String getLocalDeviceRegion() {
        return mNetworkingManager.getStringProperty(getLocalDeviceId(), PropertyType.PropBuildRegion.toInteger());
    }

    public String getRemoteIpAddr(String deviceId) {
        return mNetworkingManager.getStringProperty(deviceId, PropertyType.PropIpAddr.toInteger());
    }

    public HardwareInfo getOriginDevInfo(String deviceId) {
        return mHardwareInfoMap.get(deviceId);
    }

    /**
     * An entry counts as a duplicate only when both dhId and dhType match. For example, a MIC and
     * a speaker that share one dhId are both kept, but a second MIC with that dhId is rejected.
     */
    public void addDistHardwareInfo(DistAudioDeviceInfo deviceInfo, DistHardwareInfo distHw) {
        boolean exists = deviceInfo.mHwAttrs.stream().anyMatch(hw ->
                hw.dhId.equals(distHw.dhId) && hw.dhType.equals(distHw.dhType));
        if (!exists) {
            deviceInfo.mHwAttrs.add(distHw);
            Log.i(TAG, "Added " + distHw.dhType + ":" + distHw.dhId +
                    " to device: " + deviceInfo.getDeviceId() +
                    ", total hardware count:" + deviceInfo.mHwAttrs.size());
        } else {
            Log.w(TAG, "hardware already exists: " + distHw.dhType + ":" + distHw.dhId);
        }
    }

    /**
     * Events whose attributes fail to parse are dropped before any device record is created.
     */
    public void onDistAudioDeviceOnline(HardwareInfo hardwareInfo) {
        DistHardwareInfo distHw = serializeHardwareInfo(hardwareInfo);
        if (distHw == null) {
            Log.e(TAG, "Failed to serialize hardwareInfo " + hardwareInfo);
            return;
        }

        String deviceId = hardwareInfo.getDeviceId();
        // computeIfAbsent builds the record from the first hardware entry seen for this device,
        // and later entries only add to it, even when they arrive concurrently.
        DistAudioDeviceInfo deviceInfo = mDistAudioDeviceMap.computeIfAbsent(
                deviceId,
                k -> buildDevFromHdInfo(hardwareInfo)
        );
        addDistHardwareInfo(deviceInfo, distHw);
        if (mDistAudioCallback == null) {
            Log.w(TAG, "onDistAudioDeviceOnline error, null DistAudioCallback");
        }

        // Only MIC hardware is stored in the hardware map and announced, so a device that reports
        // only other types is tracked but never passed to onDistAudioDeviceAdded.
        if (hardwareInfo.getDhType().equals(DHType.MIC)) {
            mHardwareInfoMap.put(hardwareInfo.getDeviceId(), hardwareInfo);
            if (mDistAudioCallback != null) {
                mDistAudioCallback.onDistAudioDeviceAdded(deviceInfo);
            }
        }
    }

    /**
     * Any hardware going offline removes the whole device record together with all of its hardware
     * entries, not just the one reported.
     */
    public void onDistAudioDeviceOffline(HardwareInfo deviceInfo) {
        Log.i(TAG, "onDistAudioDeviceOffline ------ " + deviceInfo);

        DistAudioDeviceInfo tempInfo = mDistAudioDeviceMap.get(deviceInfo.getDeviceId());
        if (tempInfo == null) {
            Log.w(TAG, "onDistAudioDeviceOffline: device not found in cache, deviceId: " + deviceInfo.getDeviceId());
            return;
        }
        // Both caches are cleared before the callback runs, so the callback already sees the
        // device as gone.
        mHardwareInfoMap.remove(deviceInfo.getDeviceId());
        mDistAudioDeviceMap.remove(deviceInfo.getDeviceId());
        if (mDistAudioCallback == null) {
            Log.w(TAG, "onDistAudioDeviceOffline error, null DistAudioCallback");
            return;
        }
        // The callback receives the record taken from the cache, not the HardwareInfo passed to
        // this method.
        mDistAudioCallback.onDistAudioDeviceRemoved(tempInfo);
    }

    public void onDistAudioDeviceInfoChange(HardwareInfo deviceInfo) {
        Log.i(TAG, "onDistAudioDeviceInfoChange ");
    }

    /**
     * Clearing the singleton reference makes the next getInstance call build a fresh instance with
     * empty maps.
     */
    public void release() {
        Log.i(TAG, "@qc ResourceManager release");
        mDistAudioDeviceMap.clear();
        mAssociationInfoCache.clear();
        unRegisterDistAudioDeviceChangeCallback();
        sResourceManager = null;
    }

    public byte[] getLocalKey() {
        return localKey;
    }

    public void setLocalKey(byte[] localKey) {
        // Logs only the key length, and 0 for null, never the bytes themselves.
        Log.d(TAG, "setLocalKey: localKey length " + (localKey != null ? localKey.length : 0));
        this.localKey = localKey;
    }

    public byte[] getRemoteKey() {
        return remoteKey;
    }

    public void setRemoteKey(byte[] remoteKey) {
        Log.d(TAG, "setRemoteKey: remoteKey length " + (remoteKey != null ? remoteKey.length : 0));
        this.remoteKey = remoteKey;
    }

    /**
     * Each handler forwards to the static singleton instead of the enclosing instance, so events
     * always reach whichever instance is currently registered as the singleton.
     */
    public final class HardwareStateChangeListenerImpl implements HardwareStateChangeListener {
        private HardwareStateChangeListenerImpl() {}

        @Override
        public void onHardwareOnline(HardwareInfo hardwareInfo) {
            Log.i(TAG, "onHardwareOnline: hardwareInfo = " + hardwareInfo);
            sResourceManager.onDistAudioDeviceOnline(hardwareInfo);
        }

        @Override
        public void onHardwareOffline(HardwareInfo hardwareInfo) {
            Log.i(TAG, "onHardwareOffline: hardwareInfo = " + hardwareInfo);
            sResourceManager.onDistAudioDeviceOffline(hardwareInfo);
        }

        @Override
        public void onHardwareInfoChange(HardwareInfo hardwareInfo, int changeType) {
            Log.i(TAG, "onHardwareInfoChange: hardwareInfo = " + hardwareInfo
                    + ", changeType = " + changeType);
            // The change type is logged but not forwarded, and the target method only logs.
            sResourceManager.onDistAudioDeviceInfoChange(hardwareInfo);
        }

        @Override
        public void onAssociationInfoChange(AssociationInfo info) {
            Log.i(TAG, "onAssociationInfoChange: " + info.getRemoteDeviceId() + " status=" + info.getStatus());
            // Status 1 stores the association, and every other status removes any entry cached for
            // that remote device.
            if (info.getStatus() == 1) {
                mAssociationInfoCache.put(info.getRemoteDeviceId(), info);
            } else {
                mAssociationInfoCache.remove(info.getRemoteDeviceId());
            }
        }
    }

    /**
     * Stores unconditionally, whatever the association's status, and overwrites any entry cached
     * for the same remote device id.
     */
    public void addAssociationInfo(AssociationInfo info) {
        mAssociationInfoCache.put(info.getRemoteDeviceId(), info);
    }

    public AssociationInfo getAssociationInfo(String remoteDeviceId) {
        return mAssociationInfoCache.get(remoteDeviceId);
    }
}
