/*
 * Answers a call in speed-dating mode for the given ChatTo. It first sets the wait hint and remote
 * mask, then, inside the datingIn(true) callback, fills in the remote cover and user info and
 * calls chatStart. The chatStart response picks the broadcast: answerCallFailed plus a state reset
 * on error, answerIncomingTelegram on success. The instance keeps no state of its own, so each
 * invoke repeats the whole sequence, which AnswerOfSpeedDatingModeRetry relies on.
 */
package com.solrorel.vshow.modules.avchat

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solrorel.vshow.R
import com.solrorel.vshow.model.ChatTo
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader

class AnswerOfSpeedDatingModeAction(
    private val activity: AVChatActivity,
    private val chatTo: ChatTo
): ()->Unit {
    override fun invoke() {
        activity.findViewById<TextView>(R.id.waitHint).setText(R.string.incoming_hint)
        activity.findViewById<TextView>(R.id.waitHint).setTextColor(ContextCompat.getColor(
            activity, R.color.primaryTextColor))
        activity.findViewById<ImageView>(R.id.remoteMask).visibility =
            if (chatTo.data.maggiskState == 0) {
                View.GONE
            } else {
                View.VISIBLE
            }
        activity.datingIn(true) {
            activity.findViewById<TextView>(R.id.annHint).visibility = View.VISIBLE
            // The cover loads only while no remote stream is playing, and falls back to the avatar
            // when datingCover is empty.
            if (!activity.playingRemoteStream) {
                ImageLoader.displayImage(activity,
                    if (chatTo.data.datingCover.isEmpty()) {
                        chatTo.data.avatar
                    } else {
                        chatTo.data.datingCover
                    }, activity.findViewById<ImageView>(R.id.remoteCover))
            }
            activity.setDisplayUserInfo(
                chatTo.uid,
                chatTo.data.avatar,
                chatTo.data.nickname,
                chatTo.data.gender,
                chatTo.data.age,
                chatTo.data.country)
            activity.chatStart(chatTo.uid) {
                if (it.requestErrorCode != ErrorCode.NO_ERROR) {
                    MsgCenter.sendIntent(Intent("answerCallFailed").putExtra("uid",
                        activity.remoteUid))
                    activity.revertSpeedDatingOrHideAndResetAllStates()
                } else {
                    MsgCenter.sendIntent(Intent("answerIncomingTelegram").putExtra("uid",
                        activity.remoteUid))
                }
            }
        }
    }
}
