/*
 * Stand-in for the SoundRecorder app's AI record provider (authority
 * com.android.soundrecorder.airecordprovider). Its answers come from system properties, so a run can
 * show a device with or without the AI recorder: soundrecorder.ai_capability (default true) and
 * soundrecorder.ai_prestate (default 1, Code.STATE_ERROR_NONE).
 */
package com.android.soundrecorder;

import android.os.Bundle;
import android.os.SystemProperties;

import com.android.soundrecorder.ai.base.constants.Code;

public class AIRecordProvider extends CallOnlyProvider {
    public static final String AUTHORITY = "com.android.soundrecorder.airecordprovider";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("is_support_ai_capability".equals(method)) {
            out.putBoolean(method, SystemProperties.getBoolean("soundrecorder.ai_capability", true));
        } else if ("ai_recoder_prestate".equals(method)) {
            out.putInt(method, SystemProperties.getInt("soundrecorder.ai_prestate", Code.STATE_ERROR_NONE));
        } else {
            return null;
        }
        return out;
    }
}
