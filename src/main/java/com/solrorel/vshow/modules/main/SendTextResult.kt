/*
 * Applies a send reply to a text message the same way SendPhotoResult does for images, with a
 * different failure time.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.net.http.ErrorCode

internal class SendTextResult(val message: TextMessage) : (SendMessageModel) -> Unit {
    override fun invoke(result: SendMessageModel) {
        if (result.requestErrorCode == ErrorCode.NO_ERROR) {
            message.message!!.state = 1//发送成功
            // The server time overrides the local send time that the message held before.
            message.message!!.createTime = result.serverMsg.created_at_ms.toLong()///////////////////////////////////////////将发送消息的时间修改为服务器返回的时间
            message.message!!.msgID = result.serverMsg.msg_id
            message.message!!.chat_text_id = result.serverMsg.chat_text_id
        } else {
            message.message!!.state = -1//发送失败
            // The failure time is pushed 500 ms past the local clock, so 1000 becomes 1500. The
            // photo path uses the clock as is.
            message.message!!.createTime = System.currentTimeMillis() + 500
        }
        // The message is stored on both success and failure.
        ChatMessageManager.getInstance().addOrUpdate(message)
    }
}
