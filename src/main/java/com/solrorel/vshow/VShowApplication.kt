package com.solrorel.vshow

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.channellibrary.pay.GooglePayHelper
import com.solrorel.vshow.channellibrary.shareinstall.ShareInstallHelper
import com.solrorel.vshow.db.DBManager
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.msgservice.NotificationHelper
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.SystemConfig
import com.solrorel.vshow.modules.version.VersionManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.PhoneNumberUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.SoundsUtil

open class VShowApplication : Application() {

    companion object {
        /**
         * Set first thing in onCreate: the objects that read it in their initialisers (FileDirs,
         * ScreenUtil, RequestLogHelper, ...) must not be touched before.
         */
        @get:JvmName("instance")
        lateinit var instance: VShowApplication
            private set

        @JvmStatic
        fun getInstance(): VShowApplication = instance
    }

    /**
     * The distribution channel of this build.
     */
    @get:JvmName("channel")
    val channel = "default"

    fun getChannel() = channel

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Every process reads the preferences, the message service's too.
        PreferencesManager.init(this)
        Apis.setEnvironment(PreferencesManager.env)
        // A saved login signs every request from the start.
        if (PreferencesManager.uid != 0) {
            updateRequesterGlobalParam("_uid", PreferencesManager.uid.toString())
            updateRequesterGlobalParam("token", PreferencesManager.userToken)
        }
        val isMainProcess = processName() == packageName
        ActivityList.init(this)
        // Nothing else tells the message service when the app goes to or leaves the background.
        ActivityList.registerAppBackgroundStatusChangedCallback { background ->
            MsgCenter.sendIntent(Intent("appBackgroundStatusChanged").putExtra("background", background))
        }
        MsgCenter.init(this, isMainProcess)
        NotificationHelper.init(this)
        if (isMainProcess) {
            AVChatManager.init(this)
            VersionManager.init(this)
            SoundsUtil.init(this)
            GooglePayHelper.init(this)
            ShareInstallHelper.init(this)
            PhoneNumberUtil.init()
            ScreenUtil.init()
            DBManager.getInstance(this).let { if (PreferencesManager.uid != 0) it.switchDatabase(PreferencesManager.uid) }
            // The retry / exit dialog waits for the login screen.
            SystemConfig.initConfig(this) { ok -> if (!ok) SystemConfig.showDialog(this) }
        }
    }

    private fun processName(): String {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName ?: packageName
    }

    /**
     * A param sent with every request; null removes it.
     */
    fun updateRequesterGlobalParam(key: String, value: String?) {
        Requester.setGlobalParam(key, value)
    }

    /**
     * Applies an environment id of Apis to the running app; the caller saves the choice.
     */
    fun setEnvironment(env: Int) {
        Apis.setEnvironment(env)
    }
}
