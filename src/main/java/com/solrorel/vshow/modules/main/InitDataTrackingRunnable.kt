/*
 * Records login tracking with the stored uid and nickname, plus extra login events for a temporary
 * new user.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.UserHelper

object InitDataTrackingRunnable : Runnable {
    override fun run() {
        //添加第三方登录日志
        ChannelLibrary.trackingUserLogin(PreferencesManager.uid, PreferencesManager.userNickname)
        if (UserHelper.getTempNewUser()) {
            ChannelLibrary.trackingEvent("登录成功(总)")
            // The channel value "default" selects the first of the two channel-specific events.
            // Any other channel selects the second.
            if ("default" == VShowApplication.getInstance().channel) {
                ChannelLibrary.trackingEvent("登录成功(运营)")
            } else {
                ChannelLibrary.trackingEvent("登录成功(自然)")
            }
        }
    }
}
