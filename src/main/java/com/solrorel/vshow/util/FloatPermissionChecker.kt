/*
 * Reports whether the app may draw overlay windows. From API 23 on it asks
 * Settings.canDrawOverlays. On older versions it finds AppOpsManager through reflection, calls
 * checkOp for this app's package and calling uid, and compares the result with MODE_ALLOWED.
 */
package com.solrorel.vshow.util

import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings

object FloatPermissionChecker {
    fun hasFloatPermission(context: Context): Boolean {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Any exception in this reflective path is swallowed, and control falls through to
            // return true.
            try {
                val clzContext = Class.forName("android.content.Context")
                val fieldMode = clzContext.getDeclaredField("APP_OPS_SERVICE")
                fieldMode.setAccessible(true)
                // The field is static, so the class object passed as receiver is not used.
                val serviceName = fieldMode.get(clzContext)
                // If the looked-up service name is not a String, the check reports no permission.
                if (serviceName !is String) return false
                val methodService =
                    clzContext.getMethod("getSystemService", String::class.java)
                val appOpsManager = methodService.invoke(context, serviceName)
                val clzAppOpsManager = Class.forName("android.app.AppOpsManager")
                val fieldMode_allowed = clzAppOpsManager.getDeclaredField("MODE_ALLOWED")
                fieldMode_allowed.setAccessible(true)
                val methodCheckOp = clzAppOpsManager.getMethod(
                    "checkOp",
                    Integer.TYPE,
                    Integer.TYPE,
                    String::class.java
                )
                val result = methodCheckOp.invoke(
                    appOpsManager, 24, Binder.getCallingUid(),
                    context.packageName
                )
                // Only an exact match with MODE_ALLOWED counts as granted.
                return result as Int == fieldMode_allowed.getInt(clzAppOpsManager)
            } catch (e: Exception) {
            }

            return true
        } else {
            return Settings.canDrawOverlays(context)
        }
    }
}
