/*
 * Checks the server for a newer app build and opens the update screen when one exists. init keeps
 * the context, reads the installed version code and name from the package manager, and registers a
 * message receiver that runs a check each time it is invoked. init must run before checkUpdate,
 * which reads the lateinit context. checkUpdate asks for "soft_version" and compares the returned
 * number with the installed code.
 */
package com.solrorel.vshow.modules.version

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.solrorel.vshow.R
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.ToastUtils

object VersionManager {

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    var versionCode = 0
        private set
    var versionName = ""
        private set

    fun init(context: Context) {
        this.context = context
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_CONFIGURATIONS)
        versionCode = packageInfo.versionCode
        versionName = packageInfo.versionName
        // The receiver ignores its three arguments and checks without a hint, so only a newer
        // version produces any UI.
        MsgCenter.registerMsgReceiver({ _, _, _ ->
            VersionManager.checkUpdate()
            true
        })
    }

    fun checkUpdate(showHint: Boolean = false) {
        Requester.post(Apis.USER_INFO, "checkUpdate")
                .addParam(
                        "infos",
                        Apis.getApiUserInfo(
                                "soft_version"
                        )
                )
                .start(SoftVersion::class.java) {
                    // A failed request ends silently, even when showHint is true.
                    if (it.requestErrorCode != ErrorCode.NO_ERROR) return@start
                    // The comparison is strict. With 12 installed, a server number of 13 opens
                    // NewVersionActivity. A server number of 12 shows the toast only if showHint
                    // is set.
                    if (it.softVersion.number > versionCode) {
                        PreferencesManager.editConfig().setTRTCSDKConfig(null).apply()
                        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is
                        // not an Activity.
                        context.startActivity(
                                Intent(context, NewVersionActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra("softVersion", it)
                        )
                    } else if (showHint)
                        ToastUtils.showToast(R.string.no_new_version)
                }
    }

}
