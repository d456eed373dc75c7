package com.solrorel.vshow

import android.app.Application
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.Requester

class VShowApplication : Application() {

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
        PreferencesManager.init(this)
        Apis.setEnvironment(PreferencesManager.env)
        // A saved login signs every request from the start.
        if (PreferencesManager.uid != 0) {
            updateRequesterGlobalParam("_uid", PreferencesManager.uid.toString())
            updateRequesterGlobalParam("token", PreferencesManager.userToken)
        }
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
