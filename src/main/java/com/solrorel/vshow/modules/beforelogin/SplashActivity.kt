/*
 * Shows the launch screen and, after a short delay, sends the user to the right entry point.
 * Logged-out users go through a device check keyed by OAID and are then sent to LoginActivity.
 * Logged-in users have their user info fetched and are routed to gender selection, profile
 * completion or MainActivity, depending on need_perfect_info and gender. Every route starts
 * exactly one activity and then finishes the splash.
 */
package com.solrorel.vshow.modules.beforelogin

import android.content.Intent
import android.os.Bundle
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.channellibrary.shareinstall.ShareInstallHelper
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.PerfectInfoActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import org.json.JSONObject

/**
 * description：启动页
 */
class SplashActivity : RootActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The install parameters are requested with an empty callback, so nothing is done with the
        // result here.
        ShareInstallHelper.getInstallParams(intent) {
        }

        ChannelLibrary.trackingEvent("启动APP(总)")

        // Routing waits 200 ms, posted on the decor view so that it runs on the main thread.
        window.decorView.postDelayed({
            jumpToNextActivity()
        }, 200)
    }

    private fun jumpToNextActivity() {
        if (!UserHelper.isLogin()) {
            // When the OAID callback delivers null, the Android ID is sent as device_id instead.
            ChannelLibrary.getOAID {
                post(
                    this@SplashActivity,
                    "user/check-device"
                ).addParam("device_id", it ?: ChannelLibrary.getAndroidId())
                    .start { result ->
                        if (result.requestErrorCode == ErrorCode.NO_ERROR) {
                            // Only data.first_check equal to 1 counts as a new install. A missing
                            // data object or any other value is logged as old.
                            if (JSONObject(result.value).optJSONObject("data")?.optInt("first_check") == 1) {
                                ChannelLibrary.trackingEvent("启动APP(新)")
                            } else {
                                ChannelLibrary.trackingEvent("启动APP(老)")
                            }
                        }
                        // LoginActivity opens whatever the check returns. A failed request just
                        // skips the tracking event.
                        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                        finishAfterTransition()
                    }
            }
        } else {
            ChannelLibrary.initTracking(false)
            UserHelper.refreshConfig()
            // Config refresh and tracking setup are started before the profile check, which
            // decides the next screen.
            checkPerfectInfo()
        }
    }

    private fun checkPerfectInfo() {
        post(
            this@SplashActivity,
            "user/info"
        ).addParam("infos", Apis.getApiUserInfo("need_perfect_info", "gender"))
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Both fields are read from the top level of the response. Only the exact
                    // string "1" means the profile still needs completing.
                    val flag = JSONObject(it.value).optString("need_perfect_info", "")
                    val gender = JSONObject(it.value).optInt("gender", 0)
                    if (flag == "1") {
                        // The stored avatar and nickname are cleared before the profile flow
                        // starts again.
                        PreferencesManager.editUserInfo().setUserAvatar("").setUserNickname("").apply()
                        // Gender 0 means no gender is stored yet, so the user picks one first.
                        // Otherwise 1 is tracked as male and any other value as female.
                        if (gender == 0) {
                            startActivity(Intent(this@SplashActivity, SelectGenderActivity::class.java))
                        } else {
                            ChannelLibrary.trackingEvent("选择性别(${if (gender == 1) "男" else "女"})")
                            startActivity(Intent(this@SplashActivity, PerfectInfoActivity::class.java))
                        }
                    } else {
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    }
                } else {
                    // On any request error the user goes straight to MainActivity.
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                }
                finishAfterTransition()
            }
    }
}
