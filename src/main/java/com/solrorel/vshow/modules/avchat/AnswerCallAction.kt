/*
 * Answers an incoming call: only when AVChatStatusManager flags the call as incoming does it call
 * chatStart for the remote uid. Only a NO_ERROR response broadcasts the answer through MsgCenter,
 * resumes the chat service and switches layouts; a failed response leaves every view unchanged.
 */
package com.solrorel.vshow.modules.avchat

import android.content.Intent
import android.view.View
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.net.http.ErrorCode

class AnswerCallAction(private val activity: AVChatActivity): ()->Unit {
    override fun invoke(){
        if (AVChatStatusManager.isIncoming){
            activity.chatStart(activity.remoteUid) { resp ->

                if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                    // announce that the incoming call was answered
                    MsgCenter.sendIntent(Intent("answerIncomingTelegram").putExtra("uid",
                        activity.remoteUid))
                    activity.avChatService.onResume()
                    // Hides the answer and pre-dating panels and shows the action bar and local
                    // preview, giving the in-call layout.
                    activity.findViewById<ConstraintLayout>(R.id.answerCallLayout).visibility = View.GONE
                    activity.findViewById<ConstraintLayout>(R.id.beforeSpeedDatingLayout).visibility = View.GONE
                    activity.findViewById<ConstraintLayout>(R.id.actionLayout).visibility = View.VISIBLE
                    activity.findViewById<CardView>(R.id.localPreviewLayout).visibility = View.VISIBLE
                }
            }
        }
    }
}
