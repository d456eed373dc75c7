/*
 * Shows the phone login and third-party login buttons and sends each provider's flow through
 * LoginManager. A click starts a flow. The result comes back through onActivityResult or the QQ
 * listener callbacks, where the provider's token is taken out and passed to LoginManager.login
 * with a provider name. initView needs the layout set first. Press effects added to ten views in
 * initView are removed from the same views in onDestroy.
 */
package com.solrorel.vshow.modules.beforelogin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.auth.LineLoginApi
import com.tencent.tauth.UiError
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.manager.FaceBookLoginManager
import com.solrorel.vshow.manager.GoogleLoginManager
import com.solrorel.vshow.manager.QQLoginManager
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.PopLoading
import org.json.JSONObject

class LoginDialog : RootActivity(), QQLoginManager.QQLoginListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_dialog)
        initView()
        // This activity is passed in, and it is also a QQLoginListener.
        LoginManager.loginInit(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The loading popup is dismissed on every result, whatever its request code.
        PopLoading.dismiss(this)
        // Facebook and QQ see every result. Line, Google and Twitter are chosen below by request
        // code.
        FaceBookLoginManager.instance.setOnActivityResult(requestCode, resultCode, data)
        LoginManager.qqActivityResultData(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

        // line
        if (requestCode == 4096) {
            // Request code 4096 brings a Line result. Only SUCCESS goes on; any other response
            // code returns without a login.
            val loginResultFromIntent = LineLoginApi.getLoginResultFromIntent(data)
            when (loginResultFromIntent.responseCode) {
                LineApiResponseCode.SUCCESS -> try {
                    // The !! throws when there is no credential. The catch below prints that, or
                    // any other failure, and no login call is made.
                    val tokenString = loginResultFromIntent.lineCredential!!.accessToken.tokenString
                    Log.d("lineCallback", "access token received")
                    LoginManager.login("line", tokenString)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                else -> return
            }
        } else if (requestCode == 4097) {
            // google
            GoogleLoginManager.onActivityResult(
                    requestCode, data, 4097, object : GoogleLoginManager.OnGoogleLoginSuccessListener {
                // The Google manager is given 4097 to match against and calls back with a result
                // string, which is sent as the google token.
                override fun onSuccessResult(result: String) {
                    Log.d("googleCallback", "login result received")
                    LoginManager.login("google", result)
                }
            })
        } else if (requestCode == LoginManager.getTwitterAuthClient().requestCode) {
            // Twitter is checked last against its client's own request code, so a code equal to
            // 4096 or 4097 would go to an earlier branch.
            LoginManager.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view list must match the one in initView for every press effect to be removed.
        PressEffectUtil.removePressEffect(
                findViewById<ImageView>(R.id.loginDialogQQ),
                findViewById<View>(R.id.loginDialogFacebook),
                findViewById<ImageView>(R.id.loginDialogTwitter),
                findViewById<TextView>(R.id.userAgreement),
                findViewById<TextView>(R.id.privacyAgreement),
                findViewById<View>(R.id.loginDialogGoogle),
                findViewById<View>(R.id.loginDialogWX),
                findViewById<ImageView>(R.id.loginDialogLine),
                findViewById<View>(R.id.loginDialogPhone),
                findViewById<ImageView>(R.id.closeButton)
        )
    }

    /**
     * QQ cancel and error are ignored, so the dialog stays open with no feedback.
     */
    override fun onQQLoginCancel() {

    }

    override fun onQQLoginError(uiError: UiError) {

    }

    override fun onQQLoginSuccess(jsonObject: JSONObject, authInfo: QQLoginManager.UserAuthInfo) {
        // Only the access token from authInfo is used; the JSON object is not read.
        LoginManager.login("qq", authInfo.accessToken)
    }

    private fun initView() {
        findViewById<ImageView>(R.id.closeButton).onClick {
            finishAfterTransition()
        }

        findViewById<View>(R.id.loginDialogFacebook).onClick {
            LoginManager.facebookLogin()
        }

        findViewById<ImageView>(R.id.loginDialogTwitter).onClick {
            LoginManager.twitterLogin()
        }

        findViewById<View>(R.id.loginDialogGoogle).onClick {
            LoginManager.googleLogin()
        }

        findViewById<View>(R.id.loginDialogWX).onClick {
            LoginManager.wxLogin()
        }

        findViewById<ImageView>(R.id.loginDialogQQ).onClick {
            LoginManager.qqLogin()
        }

        findViewById<ImageView>(R.id.loginDialogLine).onClick {
            LoginManager.lineLogin()
        }

        findViewById<View>(R.id.loginDialogPhone).onClick {
            // The phone login screen opens as a new activity, and this dialog is not finished.
            this.startActivity(Intent(this, PhoneLoginActivity::class.java))
        }

        findViewById<TextView>(R.id.userAgreement).onClick {
            // Each agreement link passes a relative path and a localized title.
            WebViewActivity.loadUrl(this, "user/agreement?type=service", getString(R.string.user_agreement))
        }

        findViewById<TextView>(R.id.privacyAgreement).onClick {
            WebViewActivity.loadUrl(this, "user/agreement?type=privacy", getString(R.string.privacy_agreement))
        }

        PressEffectUtil.addPressEffect(
                findViewById<ImageView>(R.id.loginDialogQQ),
                findViewById<View>(R.id.loginDialogFacebook),
                findViewById<ImageView>(R.id.loginDialogTwitter),
                findViewById<TextView>(R.id.userAgreement),
                findViewById<TextView>(R.id.privacyAgreement),
                findViewById<View>(R.id.loginDialogGoogle),
                findViewById<View>(R.id.loginDialogWX),
                findViewById<ImageView>(R.id.loginDialogLine),
                findViewById<View>(R.id.loginDialogPhone),
                findViewById<ImageView>(R.id.closeButton)
        )
    }
}
