/*
 * Handles plain text chat messages: they are built locally for sending or wrapped from a stored
 * bean, drawn into a ChatViewHolder, and resent on demand. repeat posts the text to the coin/text
 * endpoint, then rewrites the bean from the server reply or marks it failed, and hands it back to
 * ChatMessageManager. The bean's state holds 0 while sending, 1 after success and -1 after
 * failure.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.solrorel.vshow.R
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.modules.chat.observer.ChatMessageEvent
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.OtherUtil
import org.json.JSONObject
import kotlin.random.Random

class TextMessage : Message {

    constructor(chatMessage: ChatMessageBean) : super() {
        message = chatMessage
    }

    /**
     * A new message gets a local id from the md5 of the current milliseconds string followed by a
     * random number from 0 to 9999; for example, "1000" and 42 hash the text "100042". chatUid is
     * passed twice, the type is "text", and json starts empty.
     */
    constructor(chatUid: Int, chatUserAvatar: String, chatUserNickname: String, content: String) : this(
        ChatMessageBean(
            chatUid,
            OtherUtil.md5_code(System.currentTimeMillis().toString() + Random.nextInt(10000)),
            "",
            System.currentTimeMillis(),
            content,
            "",
            "",
            PreferencesManager.uid,
            chatUid,
            chatUserAvatar,
            chatUserNickname,
            "text",
            0,
            ""
        )
    )

    override fun save() {
    }

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        val holder: ChatViewHolder = viewHolder as ChatViewHolder
        if (message!!.fromUid == PreferencesManager.uid) {
            holder.chatRightText.visibility = View.VISIBLE
            holder.chatRightText.text = message!!.content
            holder.chatRightText.setCompoundDrawables(null, null, null, null)
        } else {
            holder.chatLeftTextLayout.visibility = View.VISIBLE
            holder.chatLeftText.visibility = View.VISIBLE
            holder.chatLeftText.text = message!!.content
            holder.chatLeftText.setCompoundDrawables(null, null, null, null)
            if (!TextUtils.isEmpty(message!!.translation) && !TextUtils.equals(
                    message!!.translation,
                    message!!.content
                )
            ) {
                holder.chatLeftLine.visibility = View.VISIBLE
                holder.chatLeftTranslation.visibility = View.VISIBLE
                holder.itemChatLeftFrom.visibility = View.VISIBLE
                holder.chatLeftTranslation.text = message!!.translation
            } else {
                holder.chatLeftLine.visibility = View.GONE
                holder.chatLeftTranslation.visibility = View.GONE
                holder.itemChatLeftFrom.visibility = View.GONE
            }

            // Incoming messages must carry a JSON object here. When it has coin_log, the value at
            // coin_log.to.money is formatted into chat_receiver_gift.
            val asJsonObject = JsonParser.parseString(message!!.json).asJsonObject
            if (asJsonObject.has("coin_log")) {
                holder.itemChatLeftGiftCoin.visibility = View.VISIBLE
                holder.itemChatLeftGiftCoin.text =
                    activity.getString(
                        R.string.chat_receiver_gift,
                        asJsonObject.get("coin_log").asJsonObject.get("to").asJsonObject.get("money").asString
                    )
            }
        }
    }

    override fun repeat(activity: Activity) {
        // State 0 is set before the request, so the update event at the end shows the message as
        // sending.
        message!!.state = 0
        Requester.post("coin/text", activity)
            .addParam("to_uid", message!!.uid)
            .addParam("content", message!!.content)
            .start(
                SendMessageModel::class.java
            ) { it ->
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // delete runs before msgID and the other fields are replaced, so the manager
                    // still sees the local id. addOrUpdate then stores the message with the server
                    // values.
                    ChatMessageManager.getInstance().delete(this)
                    message!!.state = 1
                    message!!.createTime = it.serverMsg.created_at_ms.toLong()
                    message!!.msgID = it.serverMsg.msg_id
                    message!!.chat_text_id = it.serverMsg.chat_text_id
                    // The stored json becomes the msg.data object from the raw response, and
                    // showMessage later reads coin_log from it.
                    val jsonObject: JSONObject = JSONObject(it.value).getJSONObject("msg").getJSONObject("data")
                    message!!.json = jsonObject.toString()
                } else {
                    message!!.state = -1
                    message!!.createTime = System.currentTimeMillis()
                }
                ChatMessageManager.getInstance().addOrUpdate(this)
            }
        // This fires right after the request is started, apart from the callback, with state
        // already set to 0.
        ChatMessageEvent.getInstance().onUpdateMessage(this)
    }

    override fun getSummary(): String {
        return message!!.content
    }
}
