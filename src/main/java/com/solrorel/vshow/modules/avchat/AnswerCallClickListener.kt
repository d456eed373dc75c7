package com.solrorel.vshow.modules.avchat

import android.view.View

/**
 * Click on the answer button of an incoming call: answers it once the call permissions are
 * granted.
 */
class AnswerCallClickListener(private val activity: AVChatActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        activity.answerCall()
    }
}
