/*
 * Chain step that blocks unless the recording permissions needed for the current source are
 * granted, and returns Code.CODE_FAIL as its value. RECORD_AUDIO is needed for every source;
 * IN_CALL adds CAPTURE_AUDIO_OUTPUT, and AUDIO_MONITOR adds two more.
 */
package com.xiaomi.xms.ai.recorder.interceptor

import android.content.Context

import com.android.soundrecorder.ai.base.aop.BaseInterceptor
import com.android.soundrecorder.ai.base.constants.Code
import com.android.soundrecorder.ai.base.constants.RecordSource
import com.xiaomi.xms.ai.recorder.AIRecorderManager

class PermissionInterceptor : BaseInterceptor() {
    override fun context(): Context? {
        return AIRecorderManager.instance.context
    }

    override fun interceptReturnValue(): Any? {
        return Code.CODE_FAIL
    }

    override fun process(): Boolean {
        if (context() == null) {
            loge("context is null")
            return true
        }
        if (permissionIsNotGranted("android.permission.RECORD_AUDIO")) {
            return true
        }

        if (AIRecorderManager.instance.callSource == RecordSource.IN_CALL) {
            if (permissionIsNotGranted("android.permission.CAPTURE_AUDIO_OUTPUT")) {
                return true
            }
        }

        if (AIRecorderManager.instance.callSource == RecordSource.AUDIO_MONITOR) {
            // The || stops at the first missing permission, so when
            // CAPTURE_VOICE_COMMUNICATION_OUTPUT is denied the second permission is neither
            // checked nor logged.
            if (permissionIsNotGranted("android.permission.CAPTURE_VOICE_COMMUNICATION_OUTPUT") ||
                permissionIsNotGranted("android.permission.CALL_AUDIO_INTERCEPTION")
            ) {
                return true
            }
        }
        return false
    }
}
