package com.solrorel.vshow.manager

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.login.LoginManager

/**
 * Facebook login: [initFaceBook] sets who hears the outcome, [faceBookLogin] opens the login, and
 * the host Activity passes every activity result to [setOnActivityResult].
 */
class FaceBookLoginManager private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance = FaceBookLoginManager()

        @JvmStatic
        fun getInstance(): FaceBookLoginManager = instance
    }

    private val callbackManager = CallbackManager.Factory.create()

    /**
     * The listener replaces the previous one and hears every later login.
     */
    fun initFaceBook(listener: OnLoginSuccessListener) {
        LoginManager.getInstance().registerCallback(callbackManager, listener)
    }

    /**
     * Asks for the public profile; the outcome comes back through the Activity's onActivityResult.
     */
    fun faceBookLogin(activity: Activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile"))
    }

    /**
     * Results of other requests are ignored.
     */
    fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
