/*
 * Records the outcome of sending an image chat message and saves the updated message. A success
 * result copies the server's time, message id and chat_text_id onto the message and marks it state
 * 1. A failure marks it -1 and stamps it with the local clock. Either way it goes to
 * ChatMessageManager.addOrUpdate.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.model.ImageMessage
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.net.http.ErrorCode

/**
 * Desc: 广场发送图片消息结果回调
 */
class PhotoSendResultHandler : Function1<SendMessageModel, kotlin.Unit> {
    private var imageMessage: ImageMessage

    constructor(imageMessage: ImageMessage) {
        this.imageMessage = imageMessage
    }

    /**
     * Requires imageMessage.message to be non-null, or the !! calls throw before anything is
     * saved.
     */
    operator override fun invoke(it: SendMessageModel) {
        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
            imageMessage.message!!.state = 1;
            imageMessage.message!!.createTime = it.serverMsg.created_at_ms.toLong()
            imageMessage.message!!.msgID = it.serverMsg.msg_id
            imageMessage.message!!.chat_text_id = it.serverMsg.chat_text_id
        } else {
            imageMessage.message!!.state = -1
            // On failure the time is the local clock, because no server message is used on this
            // path.
            imageMessage.message!!.createTime = System.currentTimeMillis()
        }
        ChatMessageManager.getInstance().addOrUpdate(imageMessage)
    }

}
