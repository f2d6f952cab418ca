package com.xiaomi.dist.hardware.kit;

import com.xiaomi.dist.hardware.data.AssociationInfo;
import com.xiaomi.dist.hardware.data.HardwareInfo;

/**
 * Receives service events through HardwareStateChangeListenerImpl, which forwards each event to
 * every registered listener on the delivering thread.
 */
public interface HardwareStateChangeListener {
    /**
     * 硬件绑定信息发生变化
     * @param info 硬件绑定信息
     */
    void onAssociationInfoChange(AssociationInfo info);

    /**
     * 硬件信息变化
     * @param info 硬件信息
     * @param changeType 硬件信息变化类型
     */
    void onHardwareInfoChange(HardwareInfo info, int changeType);

    /**
     * 有硬件离线提醒
     * @param hardwareInfo 硬件信息
     */
    void onHardwareOffline(HardwareInfo hardwareInfo);

    /**
     * 有硬件上线提醒
     * @param hardwareInfo 硬件信息
     */
    void onHardwareOnline(HardwareInfo hardwareInfo);
}
