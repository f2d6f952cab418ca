/*
 * Subclasses RecordConfig and returns the base class's audio source unchanged.
 */
package com.miui.audiomonitor.voiprecord;

import com.android.soundrecorder.ai.base.config.RecordConfig;

public class AIRecordConfig extends RecordConfig {
    @Override
    public int getAudioSource() {
        return super.getAudioSource();
    }
}
