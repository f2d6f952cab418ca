/*
 * One step of an interceptor chain: process returns true to stop the chain, and
 * interceptReturnValue supplies the value the caller gets then. Subclasses override context so
 * permissionIsNotGranted can check permissions, and both logging helpers tag output "AIRecorder".
 */
package com.android.soundrecorder.ai.base.aop

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.content.ContextCompat

open class BaseInterceptor {

    open fun process(): Boolean {
        return false
    }

    open fun interceptReturnValue(): Any? {
        return null
    }

    var next: Class<out BaseInterceptor>? = null

    open fun context(): Context? {
        return null
    }

    open fun logd(msg: String) {
        Log.d("AIRecorder", msg)
    }

    open fun loge(msg: String) {
        Log.e("AIRecorder", msg)
    }

    /**
     * A missing context counts as not granted, so a step without one blocks.
     */
    open fun permissionIsNotGranted(permission: String): Boolean {
        if (context() == null) {
            return true
        }
        if (ContextCompat.checkSelfPermission(context()!!, permission)
            != PackageManager.PERMISSION_GRANTED
        ) {
            loge("permission: $permission, not granted yet!")
            return true
        }
        return false
    }
}
