/*
 * Callback for a chat-to request: any response other than NO_ERROR reverts speed dating or hides
 * the call screen, while success does nothing here.
 */
package com.solrorel.vshow.modules.avchat

import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode

class ChatToResponseHandler(private val activity: AVChatActivity): (BaseResponseEntity)->Unit {
    override fun invoke(resp: BaseResponseEntity){
        if (resp.requestErrorCode != ErrorCode.NO_ERROR) {
            activity.revertSpeedDatingOrHideAndResetAllStates()
        }
    }
}
