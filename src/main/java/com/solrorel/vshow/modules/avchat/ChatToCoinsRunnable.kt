/*
 * Handles a chat-to response entity: sets the status to IDLE, opens ChatActivity only when errCode
 * is no_coin, then reverts the call screen in every case.
 */
package com.solrorel.vshow.modules.avchat

import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.widgets.RoundImageView

class ChatToCoinsRunnable(private val activity: AVChatActivity, private val entity: BaseResponseEntity): Runnable {
    override fun run(){
        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE
        if (entity.errCode == "no_coin") {
            // The avatar's contentDescription must hold a String, or this cast throws.
            ChatActivity.to(activity, activity.remoteUid, activity.findViewById<RoundImageView>(R.id.avatar).contentDescription as String, activity.findViewById<TextView>(R.id.nickname).text.toString())
        }
        activity.revertSpeedDatingOrHideAndResetAllStates()
    }
}
