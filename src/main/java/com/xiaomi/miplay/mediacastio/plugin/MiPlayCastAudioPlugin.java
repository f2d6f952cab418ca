package com.xiaomi.miplay.mediacastio.plugin;

import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;

/**
 * Audio base that reports success (0) for every lifecycle call, so subclasses override only the
 * steps they need. onRequestIDR is not overridden here, so it keeps the base class's failing -1.
 */
public abstract class MiPlayCastAudioPlugin extends MiPlayCastMediaPlugin {

    /**
     * Initialize the plugin.
     *
     * @param mediaInfo input audio information, including format, channel, etc.
     */
    @Override
    public int onInit(MiPlayCastMediaInfo mediaInfo) {
        return 0;
    }

    /**
     * Stop the audio plugin.
     */
    @Override
    public int onStop() {
        return 0;
    }

    /**
     * Start the audio plugin.
     */
    @Override
    public int onStart() {
        return 0;
    }

    /**
     * Pause the audio plugin.
     */
    @Override
    public int onPause() {
        return 0;
    }

    /**
     * Resume the paused audio plugin.
     */
    @Override
    public int onResume() {
        return 0;
    }

    /**
     * Called by the SDK to change a media attribute.
     *
     * @param paramType attribute id
     * @param mediaInfo input parameter structure corresponding to paramType
     */
    @Override
    public int onChangeMediaAttribute(int paramType, MiPlayCastMediaInfo mediaInfo) {
        return 0;
    }
}
