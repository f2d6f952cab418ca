/*
 * Opens the sound recorder's record screen through an action intent limited to that package,
 * passing a bundle that marks the launch as coming from a component and names the calling package.
 */
package com.xiaomi.xms.ai.recorder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.core.content.ContextCompat

object UIKit {
    @JvmStatic
    fun openRecordUI(context: Context) {
        val intent = Intent("miui.intent.action.recorder.record")
        intent.setPackage("com.android.soundrecorder")
        val bundle = Bundle()
        bundle.putBoolean("extra_from_component", true)
        Log.d("AIRecorder", "openRecordUI ${context.packageName}")
        bundle.putString("extra_from_package_name", context.packageName)
        intent.putExtra("extra_data_bundle", bundle)
        ContextCompat.startActivity(context, intent, null)
    }
}
