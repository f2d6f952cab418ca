package com.xiaomi.miplay.mediacastio.plugin;

import com.xiaomi.miplay.mediacastio.common.MiPlayCastMediaInfo;

/**
 * MiPlay audio, video, image plugin base class, users can choose to inherit audio or video class
 */
public abstract class MiPlayCastMediaPlugin {
    /**
     * registerPlugin compares its int type argument against these values: 1 audio, 2 video, 3
     * image. Renumbering them changes which plugin slot a caller's type selects.
     */
    public enum PlguinType {
        AUDIO(1),
        VIDEO(2),
        IMAGE(3);

        private final int value;

        PlguinType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Stop the plugin.
     */
    public int onStop() {
        // Every default in this class returns -1, so a plugin that overrides nothing reports
        // failure for each call. The audio and video subclasses turn these defaults into 0.
        return -1;
    }

    /**
     * Start the plugin.
     */
    public int onStart() {
        return -1;
    }

    /**
     * Pause the plugin.
     */
    public int onPause() {
        return -1;
    }

    /**
     * Resume the paused plugin.
     */
    public int onResume() {
        return -1;
    }

    /**
     * Initialize the plugin.
     *
     * @param mediaInfo input media information
     */
    public int onInit(MiPlayCastMediaInfo mediaInfo) {
        return -1;
    }

    /**
     * Called by the SDK to change a media attribute.
     *
     * @param paramType attribute id
     * @param mediaInfo input parameter structure corresponding to paramType
     */
    public int onChangeMediaAttribute(int paramType, MiPlayCastMediaInfo mediaInfo) {
        return -1;
    }

    /**
     * Request an IDR frame.
     */
    public int onRequestIDR() {
        return -1;
    }
}
