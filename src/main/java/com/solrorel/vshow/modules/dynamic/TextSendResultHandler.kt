/*
 * Records the outcome of sending a text chat message and saves the updated message. It follows the
 * same success and failure path as the photo result handler. It differs only in how it sets the
 * time on failure.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.net.http.ErrorCode

class TextSendResultHandler : Function1<SendMessageModel, kotlin.Unit> {
    private var textMessage: TextMessage

    constructor(textMessage: TextMessage) {
        this.textMessage = textMessage
    }

    operator override fun invoke(it: SendMessageModel) {
        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
            textMessage.message!!.state = 1;
            textMessage.message!!.createTime = it.serverMsg.created_at_ms.toLong()
            textMessage.message!!.msgID = it.serverMsg.msg_id
            textMessage.message!!.chat_text_id = it.serverMsg.chat_text_id
        } else {
            textMessage.message!!.state = -1;
            // On failure the time is set 500 ms ahead of the local clock. For example, a clock of
            // 1000 gives a stored createTime of 1500.
            textMessage.message!!.createTime = System.currentTimeMillis() + 500
        }
        ChatMessageManager.getInstance().addOrUpdate(textMessage)
    }
}
