/*
 * Stand-in for the SoundRecorder app's consent provider (authority
 * com.android.soundrecorder.cloudservices): reports whether the user accepted the recorder's terms
 * (CTA, or the Korean permission notice), read from the system property soundrecorder.cta_accept
 * (default true), which RequestCtaActivity sets when the user accepts.
 */
package com.android.soundrecorder;

import android.os.Bundle;
import android.os.SystemProperties;

public class CloudServicesProvider extends CallOnlyProvider {
    public static final String AUTHORITY = "com.android.soundrecorder.cloudservices";
    static final String CTA_ACCEPT = "soundrecorder.cta_accept";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"cta_permission_state".equals(method) && !"korea_permission_state".equals(method)) {
            return null;
        }
        Bundle out = new Bundle();
        out.putBoolean("is_accept", SystemProperties.getBoolean(CTA_ACCEPT, true));
        return out;
    }
}
