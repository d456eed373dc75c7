/*
 * Prepares the screen before speed dating starts. It posts a user/info request for dating_cover
 * and video_chat_price and, on NO_ERROR, shows the cover and the formatted price. The multi-login
 * receiver is registered right after the request starts, not in its callback, so registration
 * happens even when the request fails.
 */
package com.solrorel.vshow.modules.avchat

import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.widgets.RoundImageView
import org.json.JSONObject

class BeforeStartSpeedDatingAction(private val activity: AVChatActivity): ()->Unit {
    override fun invoke() {
        post(activity, "user/info")
            .addParam("infos", Apis.getApiUserInfo("dating_cover", "video_chat_price"))
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    val jo = JSONObject(it.value)
                    val beforeCover = jo.optString("dating_cover")
                    // An empty cover leaves the current image and tag as they are; the tag keeps
                    // the loaded cover string.
                    if (beforeCover.isNotEmpty()) {
                        activity.findViewById<RoundImageView>(R.id.beforeCover).tag = beforeCover
                        ImageLoader.displayImage(activity, beforeCover, activity.findViewById<RoundImageView>(R.id.beforeCover), 312, 312)
                    }
                    activity.findViewById<TextView>(R.id.changeChatCoinsButton).text = activity.getString(R.string._chat_coins,
                        OtherUtil.format3Num(jo.optInt("video_chat_price")))
                }
            }

        MsgCenter.registerMsgReceiver(activity.multiLoginReceiver, "multi_login")
    }
}
