/*
 * Extends Robolectric's AudioManager shadow and overrides only setParameters, so storing and
 * looking up parameters stay in the parent shadow.
 */
package com.miui.audiomonitor.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host's AudioManager: a device takes vendor parameters such as "audio_satellite_call_switch=on"
 * without a trailing ';', which Robolectric's own shadow refuses. Read back with getParameter(key).
 */
@Implements(AudioManager.class)
public class ShadowVendorAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        // "a=1" becomes "a=1;" before the parent parses it; a string that already ends in ';'
        // passes unchanged.
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
