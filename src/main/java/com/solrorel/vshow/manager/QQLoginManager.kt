package com.solrorel.vshow.manager

import android.app.Activity
import android.content.Intent
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * QQ login for [activity], which hears the outcome when it is a [QQLoginListener]. The Activity
 * passes its activity results to [onActivityResultData].
 */
class QQLoginManager(appId: String, private val activity: Activity) {

    interface QQLoginListener {
        fun onQQLoginSuccess(jsonObject: JSONObject, authInfo: UserAuthInfo)

        fun onQQLoginError(uiError: UiError)

        fun onQQLoginCancel()
    }

    /**
     * What the server needs of a QQ login.
     */
    class UserAuthInfo(val accessToken: String)

    private val tencent = Tencent.createInstance(appId, activity)

    private val loginListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            val json = response as? JSONObject ?: JSONObject()
            val accessToken = json.optString("access_token")
            if (accessToken.isEmpty()) {
                onError(UiError(-1, "no access_token", json.toString()))
                return
            }
            tencent.setAccessToken(accessToken, json.optString("expires_in"))
            tencent.setOpenId(json.optString("openid"))
            (activity as? QQLoginListener)?.onQQLoginSuccess(json, UserAuthInfo(accessToken))
        }

        override fun onError(error: UiError) {
            (activity as? QQLoginListener)?.onQQLoginError(error)
        }

        override fun onCancel() {
            (activity as? QQLoginListener)?.onQQLoginCancel()
        }
    }

    /**
     * A still-valid session is dropped first, so QQ always asks again.
     */
    fun launchQQLogin() {
        if (tencent.isSessionValid) {
            tencent.logout(activity)
        }
        tencent.login(activity, "all", loginListener)
    }

    /**
     * Results of other requests are ignored.
     */
    fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?) {
        Tencent.onActivityResultData(requestCode, resultCode, data, loginListener)
    }
}
