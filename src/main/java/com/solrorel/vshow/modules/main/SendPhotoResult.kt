/*
 * Applies the server's reply to one outgoing image message, then stores that message through
 * ChatMessageManager.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.model.ImageMessage
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.net.http.ErrorCode

internal class SendPhotoResult(val message: ImageMessage) : (SendMessageModel) -> Unit {
    override fun invoke(result: SendMessageModel) {
        // On success, the server's created_at_ms, msg_id and chat_text_id replace the local
        // values, so the stored copy matches the server. Any other error code marks the message -1
        // and stamps it with the local clock.
        if (result.requestErrorCode == ErrorCode.NO_ERROR) {
            message.message!!.state = 1//发送成功
            message.message!!.createTime = result.serverMsg.created_at_ms.toLong()///////////////////////////////////////////将发送消息的时间修改为服务器返回的时间
            message.message!!.msgID = result.serverMsg.msg_id
            message.message!!.chat_text_id = result.serverMsg.chat_text_id
        } else {
            message.message!!.state = -1//发送失败
            message.message!!.createTime = System.currentTimeMillis()
        }
        // Both branches reach this call, so the message is written whatever the outcome.
        ChatMessageManager.getInstance().addOrUpdate(message)
    }
}
