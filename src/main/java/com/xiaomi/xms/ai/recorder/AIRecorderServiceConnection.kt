/*
 * Process-wide holder of the binder to the sound recorder's AI record service. bindService queues
 * a callback and binds to a fixed component with BIND_AUTO_CREATE. When the connection comes up,
 * the binder is stored, the caller's package is registered with the service, state listeners are
 * told, and the queued callbacks fire once. A disconnect or unbindService drops the binder and
 * discards queued callbacks, and getService returns null until the next connection.
 */
package com.xiaomi.xms.ai.recorder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.android.soundrecorder.ai.base.IAIRecordService
import com.android.soundrecorder.ai.base.IAIRecorderClientStub
import com.xiaomi.xms.ai.recorder.callback.AIRecorderServiceStateCallback
import com.xiaomi.xms.ai.recorder.callback.BindServiceCallback

object AIRecorderServiceConnection {

    private const val TAG: String = "AIRecorderServiceSdk"
    /**
     * Insertion-ordered, so callbacks fire in the order bindService got them; adding the same
     * callback twice keeps one entry.
     */
    private val bindServiceCallbacks: MutableSet<BindServiceCallback> = LinkedHashSet()
    @JvmField
    val stateCallbacks: MutableSet<AIRecorderServiceStateCallback> = HashSet()

    private var service: IAIRecordService? = null
    private var serviceStartIntent: Intent? = null

    /**
     * Overwritten by each bindService call, so the logged duration counts from the latest bind
     * request.
     */
    private var connectStartTime: Long = 0

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val duration = System.currentTimeMillis() - connectStartTime
            service = IAIRecordService.Stub.asInterface(binder)

            val context = AIRecorderManager.instance.context
            val packageName = context.applicationInfo.packageName
            // The registration call is made before the state listeners are notified.
            registerClient(packageName)

            stateCallbacks.forEach {
                it.onServiceConnected(name, binder)
            }
            // The service is also started only when the host is the sound recorder app itself,
            // with the same caller extra as the bind intent.
            if ("com.android.soundrecorder" == packageName) {
                serviceStartIntent = Intent().apply {
                    putExtra("callerPackageName", packageName)
                    component = ComponentName(
                        "com.android.soundrecorder",
                        "com.android.soundrecorder.ai.airecorder.AIRecordService"
                    )
                }
                context?.startService(serviceStartIntent!!)
            }

            // Each pending callback fires once. The set is emptied before they run, so a
            // bindService from one of them adds a new one that is kept.
            val callbacks = bindServiceCallbacks.toList()
            bindServiceCallbacks.clear()
            callbacks.forEach {
                Log.w(TAG, "bindServiceCallback: $it")
                it.onServiceConnected()
            }
            Log.d(TAG, "AIRecordService Connected ,connect duration:$duration")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.d(
                TAG,
                "AIRecordService Disconnect bindServiceCallbacks: ${bindServiceCallbacks.toList()}"
            )
            service = null
            // Callbacks still waiting are dropped without firing, even if the connection comes
            // back later.
            bindServiceCallbacks.clear()
            stateCallbacks.forEach {
                it.onServiceDisconnected(name)
            }
        }
    }

    @JvmStatic
    fun bindService(callback: BindServiceCallback) {
        Log.w(TAG, "bindService add callback: $callback")
        bindServiceCallbacks.add(callback)
        val context = AIRecorderManager.instance.context
        val packageName = context.applicationInfo.packageName
        Intent().apply {
            Log.d(TAG, "bindService:$packageName")
            putExtra("callerPackageName", packageName)
            component = ComponentName(
                "com.android.soundrecorder",
                "com.android.soundrecorder.ai.airecorder.AIRecordService"
            )
            context?.let {
                connectStartTime = System.currentTimeMillis()
                // With BIND_AUTO_CREATE the system creates the service if needed; the result is
                // only logged, so a failed bind leaves the callback queued.
                val result = it.bindService(this, connection, Context.BIND_AUTO_CREATE)
                Log.d(TAG, "$packageName bindService $result")
            }
        }
    }

    @JvmStatic
    fun stopService() {
    }

    @JvmStatic
    fun unbindService() {
        AIRecorderManager.instance.context?.let {
            it.unbindService(connection)
        }
        // No disconnect callback follows an explicit unbind, so the binder is dropped here.
        service = null
        bindServiceCallbacks.clear()
    }

    @JvmStatic
    fun getService() = service

    /**
     * Hands the service a stub whose register returns this package name; with no service nothing
     * is sent, and a RemoteException is logged and swallowed.
     */
    private fun registerClient(packageName: String) {
        try {
            service?.registerClient(object : IAIRecorderClientStub.Stub() {
                override fun register(): String {
                    return packageName
                }
            })
        } catch (e: RemoteException) {
            Log.e(TAG, "registerClient fail", e)
        }

    }
}
