/*
 * Chain step that blocks when there is no context or, on Android 13 and later, when the app lacks
 * POST_NOTIFICATIONS; its return value is Code.CODE_FAIL.
 */
package com.xiaomi.xms.ai.recorder.interceptor

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.android.soundrecorder.ai.base.aop.BaseInterceptor
import com.android.soundrecorder.ai.base.constants.Code
import com.xiaomi.xms.ai.recorder.AIRecorderManager

class NotificationInterceptor : BaseInterceptor() {
    override fun context(): Context? {
        return AIRecorderManager.instance.context
    }

    override fun interceptReturnValue(): Any? {
        return Code.CODE_FAIL
    }

    override fun process(): Boolean {
        val context = context()
        if (context == null) {
            loge("context is null")
            // A missing context stops the chain rather than letting the step pass.
            return true
        }
        val permission = "android.permission.POST_NOTIFICATIONS"
        // The permission exists from Android 13 on; below it, posting needs no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, permission)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Unlike the base helper, this step logs the denial at debug level.
            logd("permission: $permission, not granted yet!")
            return true
        }
        return false
    }
}
