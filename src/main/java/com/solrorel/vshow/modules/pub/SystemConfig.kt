/*
 * Holds app-wide configuration read from the server and drives a retry-or-exit dialog when reading
 * it fails. initConfig posts one request and copies non-empty strings from each nested section of
 * the "sys_config" object into the mutable properties below. It then parses app_config, sets
 * initFinished, starts the Facebook SDK and TranslateUtil, and reports through the callback.
 * showDialog waits until the login screen is on top, then offers a retry that calls initConfig
 * again. The Facebook setup must follow the field copying, because it reads facebookAppId.
 */
package com.solrorel.vshow.modules.pub

import android.app.Application
import android.os.Handler
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.TranslateUtil
import com.solrorel.vshow.widgets.SelectDialog
import org.json.JSONObject
import kotlin.system.exitProcess

object SystemConfig {
    var facebookAppId = ""
    var fbLoginProtocolScheme = ""
    var serverClientId = ""
    var buglyAppId = ""
    var wxAppId = ""
    var lineChannelId = ""
    var youDaoTranslateAppKey = ""
    var twitterKey = ""
    var twitterSecret = ""
    /**
     * Refilled only when the response carries a "not_analysis" array; otherwise the earlier
     * entries stay.
     */
    val notAnalysisList = ArrayList<String>()
    /**
     * Null until a response containing "sys_config" arrives; a missing "app_config" section is
     * parsed from an empty JSONObject instead of being skipped.
     */
    var appConfig: AppConfig? = null
    /**
     * Set true only on the success path, just before SDK setup; nothing here sets it back to
     * false.
     */
    var initFinished = false

    /**
     * Schedules the delayed checks in showDialog.
     */
    private val handler = Handler()

    /**
     * The callback gets true only when the request reports NO_ERROR and the body holds a
     * "sys_config" object; a request error and a missing section both give false.
     */
    fun initConfig(application: Application, callback: (Boolean) -> Unit) {
        Requester.post("user/info", "sys_config")
            .addParam("infos", "sys_config")
            .start {
                if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                    val jsonObject = JSONObject(it.value)
                    val systemConfig = jsonObject.optJSONObject("sys_config")
                    if (systemConfig != null) {
                        systemConfig.optJSONObject("facebook")?.let {
                            // An empty or absent value is skipped, so the field keeps its previous
                            // value from an earlier call instead of being blanked; every section
                            // below follows the same rule.
                            if (it.optString("facebook_app_id").length > 0) {
                                facebookAppId = it.optString("facebook_app_id")
                            }
                            if (it.optString("fb_login_protocol_scheme").length > 0) {
                                fbLoginProtocolScheme = it.optString("fb_login_protocol_scheme")
                            }
                        }

                        systemConfig.optJSONObject("google_and")?.let {
                            if (it.optString("server_client_id").length > 0) {
                                serverClientId = it.optString("server_client_id")
                            }
                        }

                        systemConfig.optJSONObject("bugly")?.let {
                            if (it.optString("appid").length > 0) {
                                buglyAppId = it.optString("appid")
                            }
                        }

                        systemConfig.optJSONObject("weixin")?.let {
                            if (it.optString("appid").length > 0) {
                                wxAppId = it.optString("appid")
                            }
                        }

                        systemConfig.optJSONObject("line")?.let {
                            if (it.optString("channel_id").length > 0) {
                                lineChannelId = it.optString("channel_id")
                            }
                        }

                        systemConfig.optJSONObject("youdao")?.let {
                            if (it.optString("app_key").length > 0) {
                                youDaoTranslateAppKey = it.optString("app_key")
                            }
                        }

                        systemConfig.optJSONObject("twitter")?.let {
                            if (it.optString("key").length > 0) {
                                twitterKey = it.optString("key")
                            }

                            if (it.optString("secret").length > 0) {
                                twitterSecret = it.optString("secret")
                            }
                        }

                        systemConfig.optJSONArray("not_analysis")?.let {
                            // Cleared before refilling so that calling initConfig again does not
                            // append duplicate entries.
                            notAnalysisList.clear()
                            for (i in 0 until it.length()) {
                                notAnalysisList.add(it.optString(i))
                            }
                        }

                        appConfig = JSONUtil.fromJSON(systemConfig.optJSONObject("app_config") ?: JSONObject(), AppConfig::class.java)

                        initFinished = true

                        // Uses the facebookAppId value as it stands after the copying above.
                        FacebookSdk.setApplicationId(facebookAppId)
                        FacebookSdk.sdkInitialize(application)
                        FacebookSdk.fullyInitialize()
                        AppEventsLogger.activateApp(application)
                        TranslateUtil.init()

                        // Runs only after all SDK setup above has returned.
                        callback(true)
                    } else {
                        Log.e("Error", "登录参数错误")
                        callback(false)
                    }
                } else {
                    callback(false)
                }
            }
    }

    /**
     * Checks every 200 ms and reschedules itself while there is no Activity or the top one is not
     * LoginActivity; the non-cancelable dialog appears only once LoginActivity is on top.
     */
    internal fun showDialog(application: Application) {
        handler.postDelayed({
            if (ActivityList.isEmpty || ActivityList.findTopActivity() !is LoginActivity) {
                showDialog(application)
            } else {
                SelectDialog.Builder(ActivityList.findTopActivity()!!)
                        .setMessage(R.string.request_failed_system_hint)
                        .setPositiveButtonText(R.string.retry)
                        .setNegativeButtonText(R.string.exit_app)
                        .setCancelable(false)
                        .setListener { index, _->
                            if (index == 0) {
                                // A failed retry shows the dialog again.
                                initConfig(application = application) {
                                    if (!it) {
                                        showDialog(application)
                                    }
                                }
                            } else if(index == 1) {
                                // Index 1 closes every Activity tracked by ActivityList before
                                // ending the process with status 0.
                                ActivityList.finishAllActivities()
                                exitProcess(0)
                            }
                        }
                        .build()
                        .show()
            }
        }, 200)
    }

    /**
     * Built by JSONUtil from the "app_config" object; the SerializedName keys map home_list_click
     * and login_ui to these fields.
     */
    data class AppConfig(
            @SerializedName("home_list_click")
            val homeListClick: Int,
            @SerializedName("login_ui")
            val loginUi: Int
            )
}
