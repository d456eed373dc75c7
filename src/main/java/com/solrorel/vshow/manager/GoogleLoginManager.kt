package com.solrorel.vshow.manager

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/**
 * Google sign-in: [initGoogle] opens it, asking for an ID token for the app's server; the host
 * Activity passes its result to [onActivityResult], which hands the token on.
 */
object GoogleLoginManager {

    interface OnGoogleLoginSuccessListener {
        /**
         * @param result the ID token for the server
         */
        fun onSuccessResult(result: String)
    }

    /**
     * @param serverClientId the OAuth client id of the app's server
     * @param requestCode the request code the result comes back with
     */
    fun initGoogle(activity: Activity, serverClientId: String, requestCode: Int) {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(serverClientId)
            .build()
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, requestCode)
    }

    /**
     * Only a result of [signInRequestCode] is read; a cancelled or failed sign-in, or one without a
     * token, tells the listener nothing.
     */
    fun onActivityResult(requestCode: Int, data: Intent?, signInRequestCode: Int, listener: OnGoogleLoginSuccessListener) {
        if (requestCode != signInRequestCode) {
            return
        }
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        val idToken = if (task.isSuccessful) task.result.idToken else null
        if (!idToken.isNullOrEmpty()) {
            listener.onSuccessResult(idToken)
        }
    }
}
