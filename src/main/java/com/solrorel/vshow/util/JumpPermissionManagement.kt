package com.solrorel.vshow.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.util.Locale

/**
 * Opens the screen where the user grants this app's permissions: the phone maker's permission
 * manager where it has one, else the system's app details page.
 */
object JumpPermissionManagement {

    /**
     * Opens the permission screen from [activity], and finishes [activity] too when [finish] is
     * true.
     */
    fun start(activity: Activity, finish: Boolean) {
        val packageName = activity.packageName
        val vendorIntent = when (Build.MANUFACTURER.lowercase(Locale.ROOT)) {
            "huawei", "honor" -> Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"))
            "xiaomi" -> Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", packageName)
            "meizu" -> Intent("com.meizu.safe.security.SHOW_APPSEC").putExtra("packageName", packageName)
            "oppo" -> Intent().setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity"))
            "vivo" -> Intent().setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")).putExtra("packagename", packageName)
            else -> null
        }
        val detailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        try {
            activity.startActivity(vendorIntent ?: detailsIntent)
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(detailsIntent)
        } catch (e: SecurityException) {
            activity.startActivity(detailsIntent)
        }
        if (finish) {
            activity.finish()
        }
    }
}
