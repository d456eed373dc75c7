/*
 * Checks runtime permissions, battery-optimization exemption and notification state, and when one
 * is missing starts RequestPermissionsActivity and later hands the outcome to the caller's
 * callback. Each request gets a key built from the process id, uptime and a random number. The
 * callback is stored under that key in callbackMap, and the key travels in the Intent. A receiver
 * registered when the object is first used listens for the result action, matches pid and key,
 * invokes the callback once and drops it. Two one-element sentinel arrays stand for the battery
 * and notification requests, which are not manifest permissions.
 */
package com.solrorel.vshow.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.modules.pub.RequestPermissionsActivity
import kotlin.random.Random

object PermissionUtil {

    /**
     * Sent as the "pid" extra and compared in the receiver, so result broadcasts meant for other
     * processes are ignored.
     */
    private val pid = Process.myPid()
    private val context = VShowApplication.getInstance()
    private val powerManager =
        context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val notificationManager = NotificationManagerCompat.from(context)
    /**
     * Pending callbacks keyed by the request string; an entry is removed only when a matching
     * result broadcast arrives.
     */
    private val callbackMap = HashMap<String, (granted: Boolean) -> Unit>()

    /**
     * Only the first element is compared in dispatchPermissionRequest, so any array starting with
     * this name goes to the battery check instead of checkSelfPermission.
     */
    private val ignoreBatteryOptimizationsPermission = arrayOf("ignoreBatteryOptimizations")
    private val enableNotificationsPermission = arrayOf("enableNotifications")

    /**
     * Returns false at the first denied permission; an empty argument list returns true.
     */
    fun hasPermissions(vararg permissions: String): Boolean {
        permissions.forEach {
            if (ActivityCompat.checkSelfPermission(context, it)
                == PackageManager.PERMISSION_DENIED
            ) {
                return false
            }
        }
        return true
    }

    fun isIgnoreBatteryOptimizations(): Boolean {
        // Before API 23 there is no battery-optimization setting, so the app is reported as
        // exempt.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        } else {
            true
        }
    }

    fun isNotificationsEnabled(): Boolean {
        return notificationManager.areNotificationsEnabled()
    }

    fun requestPermissions(
        hint: String,
        permissions: Array<String>,
        callback: (granted: Boolean) -> Unit
    ) {
        dispatchPermissionRequest(hint, permissions, callback)
    }

    fun requestPermissions(
        @StringRes hintResId: Int,
        permissions: Array<String>,
        callback: (granted: Boolean) -> Unit
    ) {
        dispatchPermissionRequest(hintResId, permissions, callback)
    }

    fun requestIgnoreBatteryOptimizations(callback: (granted: Boolean) -> Unit) {
        dispatchPermissionRequest("", ignoreBatteryOptimizationsPermission, callback)
    }

    fun requestEnableNotifications(callback: (granted: Boolean) -> Unit) {
        dispatchPermissionRequest("", enableNotificationsPermission, callback)
    }

    /**
     * hint is Any so one path serves both overloads: a String becomes the "hint" extra, an Int
     * becomes the "hintResId" extra, and any other type adds neither. When the requested state
     * already holds, the callback runs synchronously with true and no activity starts.
     */
    private fun dispatchPermissionRequest(
        hint: Any,
        permissions: Array<String>,
        callback: (granted: Boolean) -> Unit
    ) {
        if (permissions.isNotEmpty() && permissions[0] == ignoreBatteryOptimizationsPermission[0]) {
            if (isIgnoreBatteryOptimizations()) {
                callback(true)
                return
            }
        } else if (permissions.isNotEmpty() && permissions[0] == enableNotificationsPermission[0]) {
            if (isNotificationsEnabled()) {
                callback(true)
                return
            }
        } else if (hasPermissions(*permissions)) {
            callback(true)
            return
        }
        // Key example: pid 1234, elapsedRealtime 56789 and random 42 give "1234_5678942"; the time
        // and random digits are joined without a separator.
        val noticeStr = "${pid}_${SystemClock.elapsedRealtime()}${Random.nextInt(1000)}"
        callbackMap[noticeStr] = callback
        // FLAG_ACTIVITY_NEW_TASK is added because Android requires it when startActivity is called
        // from a context that is not an Activity.
        val intent = Intent(context, RequestPermissionsActivity::class.java)
            .putExtra("noticeStr", noticeStr)
            .putExtra("pid", pid)
            .putExtra("permissions", permissions)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        when (hint) {
            is String -> {
                intent.putExtra("hint", hint)
            }
            is Int -> {
                intent.putExtra("hintResId", hint)
            }
        }
        context.startActivity(intent)
    }

    init {
        // Registered once in the object initializer; the receiver object is not kept anywhere, so
        // it stays registered for the process lifetime.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val sendPid = intent.getIntExtra("pid", -1)
                // A missing pid extra gives -1, which never matches a real process id, so such
                // broadcasts are ignored.
                if (sendPid == pid) {
                    val noticeStr = intent.getStringExtra("noticeStr") ?: ""
                    // An unknown or empty key finds no callback and the invoke is skipped; a
                    // missing "granted" extra counts as denied.
                    val callback = callbackMap[noticeStr]
                    callback?.invoke(intent.getBooleanExtra("granted", false))
                    callbackMap.remove(noticeStr)
                }
            }
        }, IntentFilter("com.solrorel.vshow.action.requestPermissionsResult"))
    }
}
