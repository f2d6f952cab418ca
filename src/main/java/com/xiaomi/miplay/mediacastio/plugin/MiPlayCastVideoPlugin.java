package com.xiaomi.miplay.mediacastio.plugin;

import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;

/**
 * Video base that reports success (0) for every call, including onRequestIDR, which the audio base
 * leaves at the failing default. Subclasses override only the steps they need.
 */
public abstract class MiPlayCastVideoPlugin extends MiPlayCastMediaPlugin {

    /**
     * Initialize the plugin.
     *
     * @param mediaInfo input video information, including format, size, etc.
     */
    @Override
    public int onInit(MiPlayCastMediaInfo mediaInfo) {
        return 0;
    }

    /**
     * Stop the video plugin.
     */
    @Override
    public int onStop() {
        return 0;
    }

    /**
     * Start the video plugin.
     */
    @Override
    public int onStart() {
        return 0;
    }

    /**
     * Pause the video plugin.
     */
    @Override
    public int onPause() {
        return 0;
    }

    /**
     * Resume the paused video plugin.
     */
    @Override
    public int onResume() {
        return 0;
    }

    /**
     * Send an IDR frame.
     */
    @Override
    public int onRequestIDR() {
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
