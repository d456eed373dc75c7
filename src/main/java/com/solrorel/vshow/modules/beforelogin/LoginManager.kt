/*
 * Routes sign-in through WeChat, QQ, Google, Facebook, Twitter or LINE to one server login,
 * keeping the current Activity and SDK clients in this singleton. loginInit must run first: it
 * stores the Activity and, once SystemConfig is ready, sets up the SDKs whose ids are configured.
 * Every login entry point throws if loginInit has not run. Apart from QQ, each one falls back to
 * SystemConfig.initConfig behind a loading popup when config is not ready, and continues only if
 * that reports success. SDK results end in login(type, code, ...), which calls UserHelper.login
 * and picks the next screen from the reply.
 */
package com.solrorel.vshow.modules.beforelogin

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.manager.FaceBookLoginManager
import com.solrorel.vshow.manager.GoogleLoginManager
import com.solrorel.vshow.manager.OnLoginSuccessListener
import com.solrorel.vshow.manager.QQLoginManager
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.pub.SystemConfig
import com.solrorel.vshow.modules.user.PerfectInfoActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.receiver.WeChatLoginReceiver
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

/**
 * 统一登录管理
 */
object LoginManager {

    /**
     * Activity from the latest loginInit call; the login paths and the server callback dereference
     * it with !!, so it must be set before any of them runs.
     */
    private var context: Activity? = null
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that first
     * touches this object; it is used only for the polling in loginInit.
     */
    private val handler = Handler()
    /**
     * Assigned in loginInit only when wxAppId is non-empty, and assigned again on every WeChat
     * attempt in wxLoginHandle.
     */
    private lateinit var wxapi: IWXAPI
    /**
     * Created lazily by getTwitterAuthClient and then reused by both Twitter login paths.
     */
    private var authClient: TwitterAuthClient? = null
    /**
     * Kept so that qqActivityResultData reaches the same instance that launched the login; each
     * qqLogin call replaces it.
     */
    private var qqLoginManager: QQLoginManager? = null
    /**
     * Built in loginInit or in the lineLogin fallback, only once a LINE channel id is known.
     */
    private lateinit var lineApiClient: LineApiClient

    const val qqAppId: String = "101846605"
    /**
     * Sentinel type: when login receives it, the code argument is shown as a toast message and no
     * server call is made.
     */
    val LOGIN_ERROR: String = "error"
    /**
     * Current WeChat receiver, kept so the next registration can unregister it first.
     */
    private var weChatLoginReceiver: WeChatLoginReceiver? = null

    /**
     * 初始化
     * @param context 必须是Activity
     */
    fun loginInit(context: Activity) {
        // Overwritten on every call, so the latest Activity wins for all later logins.
        this.context = context
        // Polls every 200 ms with no limit until config is ready; the retry posts a new runnable,
        // so the stack does not grow. If config finishes at 500 ms, the checks at 200 and 400 fail
        // and setup runs at about 600 ms.
        handler.postDelayed({
            if (SystemConfig.initFinished) {
                //初始化SDK
                val configBuilder = TwitterConfig.Builder(context).twitterAuthConfig(TwitterAuthConfig(SystemConfig.twitterKey, SystemConfig.twitterSecret))
                // Runs even when twitterKey is empty; the twitterLogin fallback initializes again
                // after config loads.
                Twitter.initialize(configBuilder.debug(false).build())
                if (SystemConfig.wxAppId.isNotEmpty()) {
                    wxapi = WXAPIFactory.createWXAPI(context, SystemConfig.wxAppId, true)
                    wxapi.registerApp(SystemConfig.wxAppId)
                }
                if (SystemConfig.facebookAppId.isNotEmpty()) {
                    // On success the Facebook access token goes to login as the code with type
                    // "facebook"; cancel does nothing and errors are only logged.
                    FaceBookLoginManager.getInstance().initFaceBook(object : OnLoginSuccessListener {
                        override fun onSuccess(result: LoginResult) {
                            Log.d("facebookCallback", "login success")
                            login("facebook", result.accessToken.token)
                        }

                        override fun onCancel() {
                        }

                        override fun onError(error: FacebookException) {
                            Log.d("facebookCallback", error.message.toString())
                        }

                    })
                }
                if (SystemConfig.lineChannelId.isNotEmpty()) {
                    val builder = LineApiClientBuilder(context, SystemConfig.lineChannelId)
                    lineApiClient = builder.build()
                }
            } else {
                loginInit(context)
            }
        }, 200)
    }

    //region 微信登录

    fun wxLogin() {
        context ?: throw RuntimeException("请先调用loginInit(context: Context)方法")
        // Fast path needs both ready config and a WeChat id; otherwise config is fetched, and on
        // failure the popup is simply dismissed.
        if (SystemConfig.initFinished && SystemConfig.wxAppId.isNotEmpty()) {
            wxLoginHandle()
        } else {
            PopLoading.show(context!!)
            SystemConfig.initConfig(VShowApplication.getInstance(), {
                PopLoading.dismiss(context!!)
                if (it) {
                    wxLoginHandle()
                }
            })
        }
    }

    private fun wxLoginHandle() {
        try {
            // Created again here so the client uses the current Activity and id even if
            // loginInit's delayed setup skipped WeChat.
            wxapi = WXAPIFactory.createWXAPI(context!!, SystemConfig.wxAppId, true)
            wxapi.registerApp(SystemConfig.wxAppId)
            if (!wxapi.isWXAppInstalled) {
                ToastUtils.getInstance().showToast(R.string.install_wechat)
                return
            }
            // Installed WeChat versions reporting a lower supported API level get an update toast,
            // and no request is sent.
            if (wxapi.wxAppSupportAPI < 570425345) {
                ToastUtils.getInstance().showToast(R.string.update_wechat);
                return
            }
            // The receiver is registered before the request is sent, so it is already listening
            // when WeChat's result is broadcast.
            registerBroadcastReceiver()
            sendAuthRequest()
        } catch (e: Exception) {
            // Any failure here is only printed; the user gets no message.
            e.printStackTrace()
        }
    }

    private fun sendAuthRequest() {
        val request = SendAuth.Req()
        request.scope = "snsapi_userinfo"
        request.state = "wx_login"
        wxapi.sendReq(request)
    }

    private fun registerBroadcastReceiver() {
        // Any earlier receiver is unregistered and replaced, so only one stays registered and it
        // is bound to the Activity that is current at this WeChat login.
        weChatLoginReceiver?.let {
            LocalBroadcastManager.getInstance(VShowApplication.getInstance()).unregisterReceiver(it)
        }
        weChatLoginReceiver = WeChatLoginReceiver(context!!)
        val filter = IntentFilter()
        // Only broadcasts with this action, sent through the application's LocalBroadcastManager,
        // reach the receiver.
        filter.addAction("com.solrorel.vshow.action.wxLoginCode")
        LocalBroadcastManager.getInstance(VShowApplication.getInstance()).registerReceiver(weChatLoginReceiver!!, filter)
    }

    //endregion

    //region QQ登录

    fun qqLogin() {
        context ?: throw RuntimeException("请先调用loginInit(context: Context)方法");
        // Unlike the other providers, QQ does not wait for SystemConfig and uses the fixed
        // qqAppId.
        qqLoginManager = QQLoginManager(qqAppId, context!!)
        qqLoginManager!!.launchQQLogin()
    }

    fun qqActivityResultData(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Activity must forward its onActivityResult here; it does nothing if qqLogin never
        // ran.
        qqLoginManager?.onActivityResultData(requestCode, resultCode, data)
    }

    //endregion

    //region 谷歌登录

    fun googleLogin() {
        context ?: throw RuntimeException("请先调用loginInit(context: Context)方法")
        if (SystemConfig.initFinished && SystemConfig.serverClientId.isNotEmpty()) {
            // The popup is left showing when control passes to GoogleLoginManager; nothing in this
            // object dismisses it on this path.
            PopLoading.show(context!!)
            GoogleLoginManager.initGoogle(context!!, SystemConfig.serverClientId, 4097)
        } else {
            PopLoading.show(context!!)
            SystemConfig.initConfig(VShowApplication.getInstance(), { configOK ->
                PopLoading.dismiss(context!!)
                if (configOK) {
                    // Shown again after the config popup closes, covering the Google hand-off the
                    // same way as the fast path.
                    PopLoading.show(context!!)
                    GoogleLoginManager.initGoogle(context!!, SystemConfig.serverClientId, 4097)
                }
            })
        }
    }

    //endregion

    //region Facebook

    fun facebookLogin() {
        context ?: throw RuntimeException("请先调用loginInit(context: Context)方法")
        if (SystemConfig.initFinished && SystemConfig.facebookAppId.isNotEmpty()) {
            FaceBookLoginManager.getInstance().faceBookLogin(context!!)
        } else {
            PopLoading.show(context!!)
            SystemConfig.initConfig(VShowApplication.getInstance(), { configOK ->
                PopLoading.dismiss(context!!)
                if (configOK) {
                    // The listener is registered again because loginInit skips Facebook setup when
                    // the id was still empty at that time.
                    FaceBookLoginManager.getInstance().initFaceBook(object : OnLoginSuccessListener {
                        override fun onSuccess(result: LoginResult) {
                            Log.d("facebookCallback", "login success")
                            login("facebook", result.accessToken.token)
                        }

                        override fun onCancel() {
                        }

                        override fun onError(error: FacebookException) {
                            Log.d("facebookCallback", error.message.toString())
                        }

                    })
                    FaceBookLoginManager.getInstance().faceBookLogin(context!!)
                }
            })
        }
    }

    //endregion

    //region twitter

    fun twitterLogin() {
        context ?: throw RuntimeException("请先调用loginInit(context: Context)方法")
        if (SystemConfig.initFinished && SystemConfig.twitterKey.isNotEmpty()) {
            val client = getTwitterAuthClient();
            // On success the token, secret and numeric user id go to login; failure is silently
            // ignored.
            client.authorize(context!!, object : Callback<TwitterSession>() {
                override fun success(result: Result<TwitterSession>) {
                    val data = result.data
                    val token = (data.authToken as TwitterAuthToken).token
                    Log.d("twitterCallback", "login success")

                    val secret = (data.authToken as TwitterAuthToken).secret
                    login("twitter", token, secret, data.id.toString())
                }

                override fun failure(exception: TwitterException) {

                }

            })
        } else {
            PopLoading.show(context!!)
            SystemConfig.initConfig(VShowApplication.getInstance(), { configOK ->
                PopLoading.dismiss(context!!)
                if (configOK) {
                    //初始化SDK
                    Twitter.initialize(TwitterConfig.Builder(context!!).twitterAuthConfig(TwitterAuthConfig(SystemConfig.twitterKey, SystemConfig.twitterSecret)).debug(false).build())
                    val client = getTwitterAuthClient();
                    client.authorize(context!!, object : Callback<TwitterSession>() {
                        override fun success(result: Result<TwitterSession>) {
                            val data = result.data
                            val token = (data.authToken as TwitterAuthToken).token
                            Log.d("twitterCallback", "login success")

                            val secret = (data.authToken as TwitterAuthToken).secret
                            login("twitter", token, secret, data.id.toString())
                        }

                        override fun failure(exception: TwitterException) {

                        }

                    })
                }
            })
        }
    }

    //endregion

    //region line

    fun lineLogin() {
        context ?: throw RuntimeException("请先调用loginInit(context: Context)方法")
        if (SystemConfig.initFinished && SystemConfig.lineChannelId.isNotEmpty()) {
            val lineAuthenticationParams = LineAuthenticationParams.Builder()
                    .scopes(listOf(Scope.PROFILE))
                    .build()
            val loginIntent = LineLoginApi.getLoginIntent(context!!, SystemConfig.lineChannelId, lineAuthenticationParams)
            // The LINE result returns to the Activity's onActivityResult under request code 4096
            // and must be handled there.
            context!!.startActivityForResult(loginIntent, 4096)
        } else {
            PopLoading.show(context!!)
            SystemConfig.initConfig(VShowApplication.getInstance(), { configOK ->
                PopLoading.dismiss(context!!)
                if (configOK) {
                    //初始化SDK
                    val builder = LineApiClientBuilder(context!!, SystemConfig.lineChannelId)
                    lineApiClient = builder.build()
                    val lineAuthenticationParams = LineAuthenticationParams.Builder()
                            .scopes(listOf(Scope.PROFILE))
                            .build()
                    val loginIntent = LineLoginApi.getLoginIntent(context!!, SystemConfig.lineChannelId, lineAuthenticationParams)
                    context!!.startActivityForResult(loginIntent, 4096)
                }
            })
        }
    }

    //endregion

    fun getTwitterAuthClient(): TwitterAuthClient {
        // Lazy creation with a lock around the second check, so concurrent first calls still
        // produce a single client.
        if (authClient == null) {
            synchronized(this) {
                if (authClient == null) {
                    authClient = TwitterAuthClient()
                }
            }
        }

        return authClient!!
    }

    fun login(type: String, code: String) {
        // Providers without a secret or user id, such as Facebook, pass empty strings for both.
        this.login(type, code, "", "")
    }

    fun login(type: String, code: String, secret: String, userId: String) {
        if (LOGIN_ERROR == type) {
            ToastUtils.getInstance().showToast(code)
            return
        }
        // The callback only acts on NO_ERROR; any other error code gets no navigation here.
        UserHelper.login(context!!, type, code, null, null, secret, userId, {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                // needPrefectInfo == 1 leads to profile screens: gender 0 opens gender selection
                // first, otherwise the profile form, with a gender event tracked for new users.
                if (it.needPrefectInfo == 1) {
                    if (it.gender == 0){
                        context!!.startActivity(Intent(context, SelectGenderActivity::class.java))
                    } else {
                        if (it.isNew != 0) {
                            ChannelLibrary.trackingEvent("选择性别(" + (if (it.gender == 1) "男" else "女") + ")")
                        }
                        context!!.startActivity(Intent(context, PerfectInfoActivity::class.java))
                    }
                } else {
                    // Otherwise the user goes to the main screen. For example, isNew = 1 and
                    // gender = 2 tracks "选择性别(女)" and "完善资料(女)", because any gender other than 1
                    // is labelled 女, and then marks the temporary login user.
                    if (it.isNew != 0) {
                        ChannelLibrary.trackingEvent("选择性别(" + (if (it.gender == 1) "男" else "女") + ")")
                        ChannelLibrary.trackingEvent("完善资料(" + (if (it.gender == 1) "男" else "女") + ")")

                        UserHelper.setTempLoginUser()
                    }
                    context!!.startActivity(Intent(context, MainActivity::class.java).putExtra("fromLogin", true))
                    // Called after MainActivity is started, so every other open Activity,
                    // including the login screen, is finished.
                    ActivityList.finishAllActivitiesWithOut(MainActivity::class.java)
                }
            }
        })
    }
}
