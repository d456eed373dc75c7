package com.solrorel.vshow.manager

import com.facebook.FacebookCallback
import com.facebook.login.LoginResult

/**
 * Outcome of a Facebook login: onSuccess with the result (its access token goes to the server),
 * onCancel, or onError.
 */
interface OnLoginSuccessListener : FacebookCallback<LoginResult>
