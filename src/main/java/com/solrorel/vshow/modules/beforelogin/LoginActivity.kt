/*
 * Shows the login screen: it picks a layout, wires the sign-in buttons, checks whether guest login
 * is offered and plays a muted, looping background video behind a cover image. For Chinese system
 * locales the layout depends on SystemConfig.appConfig.loginUi, so onCreate either uses the loaded
 * config at once or waits for the SystemConfig.initConfig callback. Every path then runs initView,
 * the visitor margin change, loadData, loadVideoData and LoginManager.loginInit, in that order.
 * Third-party sign-ins are started through LoginManager and come back through onActivityResult or
 * the QQ listener methods, which pass a token to LoginManager.login.
 */
package com.solrorel.vshow.modules.beforelogin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.auth.LineLoginApi
import com.pili.pldroid.player.AVOptions
import com.pili.pldroid.player.widget.PLVideoTextureView
import com.tencent.tauth.UiError
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.manager.FaceBookLoginManager
import com.solrorel.vshow.manager.GoogleLoginManager
import com.solrorel.vshow.manager.QQLoginManager
import com.solrorel.vshow.model.GuestData
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.other.PLMediaPlayerInstaller
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.SystemConfig
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

import org.json.JSONObject

class LoginActivity : RootActivity(), View.OnClickListener, QQLoginManager.QQLoginListener {

    /**
     * All views are lateinit and assigned only in initView. Reading one before that throws, which
     * matters while onCreate is still waiting for the config callback.
     */
    private lateinit var visitor: TextView
    private lateinit var loginFacebook: View
    private lateinit var loginTwitter: View
    private lateinit var userAgreement: TextView
    private lateinit var privacyAgreement: TextView
    private lateinit var loginGoogle: View
    private lateinit var loginWX: View
    private lateinit var loginLine: View
    private lateinit var loginQQ: View
    private lateinit var loginPhone: View
    private lateinit var envSwitcher: RadioGroup
    private lateinit var testEnvInternal: RadioButton
    private lateinit var testEnvOversea: RadioButton
    private lateinit var onlineEnv: RadioButton
    /**
     * Image that covers the video until frames render. When loginUi is 1 or 2 it is also slid
     * horizontally by playAnimation.
     */
    private lateinit var cover: ImageView
    private lateinit var videoView: PLVideoTextureView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val language = LocaleUtil.systemLanguage
        // Only the part before the first underscore is compared, so "zh_CN" and "zh_TW" both count
        // as Chinese. A language without an underscore is compared whole.
        val split = language.split("_")
        if (split[0] == "zh") {
            // Config already loaded: choose the layout now. loginUi 1 and 2 both select
            // activity_login_b, and any other value, including a null config, selects
            // activity_login.
            if (SystemConfig.initFinished) {
                val config = SystemConfig.appConfig
                when {
                    config?.loginUi == 1 -> {
                        setContentView(R.layout.activity_login_b)
                    }
                    config?.loginUi == 2 -> {
                        setContentView(R.layout.activity_login_b)
                    }
                    else -> {
                        setContentView(R.layout.activity_login)
                    }
                }
                // initView must run before the margin line below, because that line reads visitor.
                // The cast requires the visitor's parent in the chosen layout to be a
                // ConstraintLayout.
                initView()
                (visitor.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                    ScreenUtil.statusBarHeight + ScreenUtil.dp2px(10)
                loadData()
                loadVideoData()
                LoginManager.loginInit(this)
            } else {
                // Config not loaded yet: nothing is inflated until the callback runs. If loading
                // fails (it is false), the default layout is used.
                SystemConfig.initConfig(VShowApplication.instance) {
                    if (it) {
                        val config = SystemConfig.appConfig
                        when {
                            config?.loginUi == 1 -> {
                                setContentView(R.layout.activity_login_b)
                            }
                            config?.loginUi == 2 -> {
                                setContentView(R.layout.activity_login_b)
                            }
                            else -> {
                                setContentView(R.layout.activity_login)
                            }
                        }
                    } else {
                        setContentView(R.layout.activity_login)

                    }
                    initView()
                    (visitor.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                        ScreenUtil.statusBarHeight + ScreenUtil.dp2px(10)
                    loadData()
                    loadVideoData()
                    LoginManager.loginInit(this)
                }

            }
        } else {
            // Non-Chinese locales always get the default layout and never consult SystemConfig.
            setContentView(R.layout.activity_login)
            initView()
            (visitor.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                ScreenUtil.statusBarHeight + ScreenUtil.dp2px(10)
            loadData()
            loadVideoData()
            LoginManager.loginInit(this)
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The loading popup is dismissed for every result before any dispatch.
        PopLoading.dismiss(this)
        // Facebook and QQ receive every result without a request-code check. The branches below
        // handle Line, Google and Twitter by code.
        FaceBookLoginManager.getInstance().setOnActivityResult(requestCode, resultCode, data)
        LoginManager.qqActivityResultData(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4096) {
            // Handle a successful login
            val loginResult = LineLoginApi.getLoginResultFromIntent(data)
            // Only SUCCESS logs the user in. CANCEL and every other code are ignored without
            // feedback.
            when (loginResult.responseCode) {
                LineApiResponseCode.SUCCESS -> try {
                    // The !! and any failure while reading the token land in the catch below, so a
                    // missing credential only prints a stack trace.
                    val accessToken =
                        loginResult.lineCredential!!.accessToken.tokenString
                    Log.d("lineCallback", accessToken)
                    LoginManager.login("line", accessToken)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                LineApiResponseCode.CANCEL -> {
                }
                else -> {
                }
            }
        } else if (requestCode == 4097) {
            // The code that arrived and the expected code 4097 are both passed. The listener is
            // called only when GoogleLoginManager reports success, and it forwards the result
            // string as the Google token.
            GoogleLoginManager.onActivityResult(
                requestCode,
                data,
                4097,
                object : GoogleLoginManager.OnGoogleLoginSuccessListener {
                    override fun onSuccessResult(result: String) {
                        Log.d("googleCallback", result)
                        LoginManager.login("google", result)
                    }
                })
        } else if (requestCode == LoginManager.getTwitterAuthClient().requestCode) {
            LoginManager.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // If onDestroy runs before initView (for example, while still waiting for the config
        // callback), the views were never assigned. Touching them would throw, so cleanup is
        // skipped.
        if (!::videoView.isInitialized) return
        videoView.stopPlayback()
        // Same set of views as in initView, so the press effects added there are removed.
        val views = arrayOf(
            loginFacebook,
            loginTwitter,
            userAgreement,
            privacyAgreement,
            loginGoogle,
            loginWX,
            loginLine,
            loginQQ,
            loginPhone,
            visitor
        )
        PressEffectUtil.removePressEffect(views)
    }

    override fun onClick(view: View?) {
        // The visitor button is absent here because initView gives it its own onClick handler.
        when (view!!.id) {
            R.id.loginFacebook -> {
                LoginManager.facebookLogin()
            }
            R.id.loginTwitter -> {
                LoginManager.twitterLogin()
            }
            R.id.userAgreement -> {
                // Both agreement pages pass a relative path that differs only in the type query,
                // with a localized string as the title.
                WebViewActivity.loadUrl(
                    this,
                    "user/agreement?type=service",
                    getString(R.string.user_agreement)
                )
            }
            R.id.loginQQ -> {
                LoginManager.qqLogin()
            }
            R.id.privacyAgreement -> {
                WebViewActivity.loadUrl(
                    this,
                    "user/agreement?type=privacy",
                    getString(R.string.privacy_agreement)
                )
            }
            R.id.loginGoogle -> {
                LoginManager.googleLogin()
            }
            R.id.loginPhone -> {
                startActivity(Intent(this, PhoneLoginActivity::class.java))
            }
            R.id.loginWX -> {
                LoginManager.wxLogin()
            }
            R.id.loginLine -> {
                LoginManager.lineLogin()
            }
        }
    }

    /**
     * Only the access token from authInfo is used. The JSON profile is ignored.
     */
    override fun onQQLoginSuccess(jsonObject: JSONObject, authInfo: QQLoginManager.UserAuthInfo) {
        LoginManager.login("qq", authInfo.accessToken)
    }

    /**
     * Errors show the SDK's message as a toast. Cancel does nothing.
     */
    override fun onQQLoginError(uiError: UiError) {
        ToastUtils.showToast(uiError.errorMessage)
    }

    override fun onQQLoginCancel() {
    }

    private fun initView() {
        visitor = findViewById(R.id.visitor)
        loginFacebook = findViewById(R.id.loginFacebook)
        loginTwitter = findViewById(R.id.loginTwitter)
        userAgreement = findViewById(R.id.userAgreement)
        privacyAgreement = findViewById(R.id.privacyAgreement)
        loginGoogle = findViewById(R.id.loginGoogle)
        loginWX = findViewById(R.id.loginWX)
        loginLine = findViewById(R.id.loginLine)
        loginQQ = findViewById(R.id.loginQQ)
        loginPhone = findViewById(R.id.loginPhone)
        videoView = findViewById(R.id.videoView)
        envSwitcher = findViewById(R.id.envSwitcher)
        testEnvInternal = findViewById(R.id.testEnvInternal)
        testEnvOversea = findViewById(R.id.testEnvOversea)
        onlineEnv = findViewById(R.id.onlineEnv)
        envSwitcher.setOnCheckedChangeListener(EnvCheckedListener)
        cover = findViewById(R.id.cover)
        val split = LocaleUtil.systemLanguage.split("_")
        if (split[0] == "zh") {
            // The animation plays only for Chinese locales with a loaded config whose loginUi is 1
            // or 2. In every other case the cover stays still.
            if (SystemConfig.initFinished) {
                val config = SystemConfig.appConfig
                when {
                    config?.loginUi == 1 -> {
                        playAnimation()
                    }
                    config?.loginUi == 2 -> {
                        playAnimation()
                    }
                }
            }
        }
        loginWX.setOnClickListener(this)
        loginFacebook.setOnClickListener(this)
        loginTwitter.setOnClickListener(this)
        loginLine.setOnClickListener(this)
        loginQQ.setOnClickListener(this)
        loginGoogle.setOnClickListener(this)
        loginPhone.setOnClickListener(this)
        userAgreement.setOnClickListener(this)
        privacyAgreement.setOnClickListener(this)
        // Guest login: after the device id is available, guest-info is requested. On NO_ERROR the
        // user data is saved with the guest flag set and gender fixed at 1.
        visitor.onClick {
            ChannelLibrary.getDeviceId {
                post(this, "user/guest-info").start(GuestData::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        PreferencesManager.editUserInfo()
                            .setUid(it.data.uid)
                            .setUserToken(it.data.token)
                            .setUserAvatar(it.data.avatar)
                            .setUserGender(1)
                            .setUserNickname(it.data.nickname)
                            .setUserGuest(true)
                            .apply()
                        // The global request params are read back from PreferencesManager after
                        // apply(), so later requests carry the new uid and token.
                        VShowApplication.instance.updateRequesterGlobalParam(
                            "_uid",
                            PreferencesManager.uid.toString()
                        )
                        VShowApplication.instance.updateRequesterGlobalParam(
                            "token",
                            PreferencesManager.userToken
                        )
                        // Login is announced twice: once through MsgCenter with uid, token and
                        // device id, and once as a local broadcast with no extras.
                        val intent = Intent("userLoginLogout")
                        intent.putExtra("uid", PreferencesManager.uid)
                        intent.putExtra("token", PreferencesManager.userToken)
                        intent.putExtra("deviceId", PreferencesManager.userLoginDeviceId)

                        MsgCenter.sendIntent(intent)

                        LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(Intent("com.solrorel.vshow.action.userLogin"))
                        // MainActivity is started with fromLogin set. Then every other activity in
                        // ActivityList is finished, including this one.
                        startActivity(
                            Intent(
                                this,
                                MainActivity::class.java
                            ).putExtra("fromLogin", true)
                        )
                        ActivityList.finishAllActivitiesWithOut(MainActivity::class.java)
                    }
                }
            }

        }
        val views = arrayOf(
            loginFacebook,
            loginTwitter,
            userAgreement,
            privacyAgreement,
            loginGoogle,
            loginWX,
            loginLine,
            loginQQ,
            loginPhone,
            visitor
        )
        // Pairs with removePressEffect in onDestroy over the same array.
        PressEffectUtil.addPressEffect(views)
    }

    private fun playAnimation() {
        (cover.layoutParams as FrameLayout.LayoutParams).apply {
            // A negative end margin lets the cover extend past the end edge. For example, with a
            // height of 1920 and a width of 1080, dp2px(840) is negated.
            marginEnd =
                -ScreenUtil.dp2px(ScreenUtil.screenHeight - ScreenUtil.screenWidth)
        }
        // The animation starts 100 ms later, posted to a Handler on the calling thread's looper.
        Handler().postDelayed({
            val startAn = AnimationUtils.loadAnimation(this, R.anim.translate_horizontal)
            cover.startAnimation(startAn)
        }, 100)
    }

    private fun loadData() {
        // This calls the same endpoint as the guest login, but only to read openGuest. The visitor
        // button shows only when openGuest is 1. On a failed request the layout's default
        // visibility stays.
        post(this, "user/guest-info").start(GuestData::class.java) {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                if (it.data.openGuest == 1) {
                    visitor.visibility = View.VISIBLE
                } else {
                    visitor.visibility = View.GONE
                }
            }
        }
    }

    private fun loadVideoData() {

        // The setup is wrapped in a lambda so it can run immediately or after the player library
        // finishes installing.
        val innerPlay = {
            videoView.setDisplayAspectRatio(2) //设置画面全屏填充模式
            videoView.setLooping(true)
            val options = AVOptions()
            // the unit of timeout is ms
            options.setInteger("timeout", 2000)
            options.setInteger("live-streaming", 0)
            // 1 -> hw codec enable, 0 -> disable
            options.setInteger("mediacodec", 0)
            options.setInteger("log-level", 5)
            options.setInteger("cache-buffer-duration", 2000)
            options.setInteger("max-cache-buffer-duration", 8000)
            videoView.setAVOptions(options)
            videoView.setDisplayAspectRatio(2) //设置画面全屏填充模式
            videoView.setLooping(true)
            videoView.setVideoPath("http://asset.media-cdn.example/assets/android/xuanchuan.mp4")
            videoView.setVolume(0f, 0f)
            videoView.setOnInfoListener { what, _ ->
                // hide the cover once video frames are rendering
                if (what == 10004) {
                    // The listener removes itself after the first match, so the cover is hidden
                    // only once.
                    videoView.setOnInfoListener(null)
                    cover.visibility = View.GONE
                }
            }
            videoView.start()
        }

        // If installation fails (it is false), the video never starts and the cover stays visible.
        if (PLMediaPlayerInstaller.isInstalled()) {
            innerPlay()
        } else {
            PLMediaPlayerInstaller.install(this) {
                if (it) {
                    innerPlay()
                }
            }
        }

    }


}
