/*
 * Lets the user pick an entry from a CommonWordsDialog and sends it to another user, either as a
 * gift with optional text or as a text message. The result is stored through ChatMessageManager
 * and reported to the optional callback as a Boolean. The gift path stores a message only on
 * success, while the text path stores it on both outcomes with state 1 or -1. A single shared
 * instance is created lazily by the companion.
 */
package com.solrorel.vshow.modules.chat

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.modules.chat.model.Message
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.modules.chat.model.TextAndGiftMessage
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.CommonWordsDialog
import org.json.JSONObject

class ChatUpManager {
    companion object {
        /**
         * The JvmName renames the generated getter so that it does not clash with the explicit
         * getInstance function below.
         */
        @get:JvmName("lazyInstance")
        private var instance: ChatUpManager? = null
            get() {
                // Double-checked creation: the outer check skips locking once the instance exists,
                // and the inner check stops a second thread that waited on the lock from building
                // another instance.
                if (field == null) {
                    synchronized(ChatUpManager::class.java) {
                        if (field == null) {
                            field = ChatUpManager()
                        }
                    }
                }
                return field
            }

        /**
         * The getter assigns the field before returning it, so the non-null assertion here holds.
         */
        fun getInstance() = instance!!
    }

    fun chatUp(
        activity: RootActivity,
        chatToUid:Int,
        chatToAvatar:String,
        chatToNickname:String,
        callback: ((Boolean) -> Unit)?
    ) {
        CommonWordsDialog(activity).show {
            when {
                // A null selection from the dialog is reported to the callback as a failure, and
                // nothing is sent.
                it == null -> {
                    callback?.invoke(false)
                }
                // Any positive giftId takes the gift path. Zero or a negative id falls through to
                // the plain text path below.
                it.giftId > 0 -> {
                    val request = Requester.post("gift-log/create", "SEND_GIFT").addParam("gift_id", it.giftId).addParam("to_uid", chatToUid).addParam("number", 1)
                    // The gift text parameter is added only when the chosen entry has content, so
                    // a bare gift sends just gift_id, to_uid and number 1.
                    if (it.content.isNotEmpty()) {
                        request.addParam("gift_text",it.content)
                    }
                    // A failed response reports failure to the callback.
                    request.start { msgModel ->
                        if (msgModel.requestErrorCode == ErrorCode.NO_ERROR) {
                            ToastUtils.showToast(R.string.chat_up_success)
                            // The response body must contain a "msg" object that parses into a
                            // GiftLog before the local message can be built.
                            val giftLog = JSONUtil.fromJSON(JSONObject(msgModel.value).optJSONObject("msg")!!, GiftLog::class.java)!!
                            giftLog.data.play = true
                            val message = TextAndGiftMessage(chatToUid, chatToAvatar, chatToNickname, giftLog)
                            // The state is set to 1 just before the callback compares it to 1, so
                            // a successful gift send always reports true.
                            message.message!!.state = 1
                            ChatMessageManager.getInstance().addOrUpdate(message)
                            callback?.invoke(message.message!!.state == 1)
                        } else {
                            callback?.invoke(false)
                        }
                    }
                }
                else -> {
                    val textMessage = TextMessage(chatToUid, chatToAvatar, chatToNickname, it.content)
                    // The text request goes through the activity's post helper, unlike the gift
                    // request, which uses Requester directly.
                    val request = activity.post("coin/text")
                    .addParam("to_uid", textMessage.message!!.toUid)
                    .addParam("content", textMessage.message!!.content)
                    // The chat_up_id of the chosen entry is attached only when the stored user
                    // gender equals 2.
                    if (PreferencesManager.userGender == 2) {
                        request.addParam("chat_up_id", it.id)
                    }
                    request.start(SendMessageModel::class.java) { msgModel ->
                        if (msgModel.requestErrorCode == ErrorCode.NO_ERROR) {
                            textMessage.message!!.state = 1
                            // On success the local message takes the server's id, chat_text_id and
                            // creation time in place of its local values.
                            textMessage.message!!.createTime = msgModel.serverMsg.created_at_ms.toLong()
                            textMessage.message!!.msgID = msgModel.serverMsg.msg_id
                            textMessage.message!!.chat_text_id = msgModel.serverMsg.chat_text_id
                        } else {
                            // On failure the message is marked -1 and stamped with the local clock
                            // plus 500 ms.
                            textMessage.message!!.state = -1
                            textMessage.message!!.createTime = System.currentTimeMillis() + 500
                        }
                        // The text message is stored whatever the outcome, so the callback's
                        // Boolean is the only place the two outcomes differ.
                        ChatMessageManager.getInstance().addOrUpdate(textMessage)
                        callback?.invoke(textMessage.message!!.state == 1)
                    }
                }
            }
        }
    }
}
