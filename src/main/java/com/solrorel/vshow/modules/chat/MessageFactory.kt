/*
 * Turns server message records into typed Message objects. The first getMessage picks the display
 * text and builds a ChatMessageBean from a ServerMsgBean, reading it from the local user's point
 * of view. It then hands that bean to the second getMessage, which picks a Message subclass from
 * the type string. Any type without a match becomes an UndefineMessage.
 */
package com.solrorel.vshow.modules.chat

import android.text.TextUtils
import com.solrorel.vshow.model.ServerMsgBean
import com.solrorel.vshow.modules.chat.model.ChatMessageBean
import com.solrorel.vshow.modules.chat.model.CustomMessage
import com.solrorel.vshow.modules.chat.model.EmotionMessage
import com.solrorel.vshow.modules.chat.model.GiftMessage
import com.solrorel.vshow.modules.chat.model.ImageMessage
import com.solrorel.vshow.modules.chat.model.InviteOpenVIPMessage
import com.solrorel.vshow.modules.chat.model.Message
import com.solrorel.vshow.modules.chat.model.OpenVIPMessage
import com.solrorel.vshow.modules.chat.model.TextAndGiftMessage
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.modules.chat.model.UndefineMessage
import com.solrorel.vshow.modules.chat.model.VideoChatMessage
import com.solrorel.vshow.modules.chat.model.VoiceMessage
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.JSONUtil
import org.json.JSONObject

object MessageFactory {
    fun getMessage(serverMsgBean:ServerMsgBean, jsonData: JSONObject?): Message {
        // The text stays empty when content is empty and data_type is none of the four types
        // handled below.
        var message = "";
        when {
            // Non-empty content always wins. Only when it is empty is the text taken from a
            // type-specific field, so a "gift_text" record with empty content uses gift_text.text.
            TextUtils.isEmpty(serverMsgBean.data.content) -> {
                when (serverMsgBean.data.data_type) {
                    "text_tips" -> {
                        message = serverMsgBean.data.text
                    }
                    "open_vip" -> {
                        message = serverMsgBean.data.text
                    }
                    "open_vip_card" -> {
                        message = serverMsgBean.data.text
                    }
                    "gift_text" -> {
                        message = serverMsgBean.data.gift_text.text
                    }
                }
            }
            else -> message = serverMsgBean.data.content
        }
        // The first value is the conversation partner: if the local uid is 7 and the record has
        // uid 7 and to_uid "12", it is 12, otherwise the sender uid. An empty msg_id falls back to
        // chat_text_id. A "msg_revoke" record that has specialData takes its chat_text_id and time
        // from specialData. For "video_chat_tips" with direct "right" the from and to uids are
        // swapped. Avatar and nickname are the partner's, state is fixed at 1, and the extra JSON
        // is jsonData or the serialized data.
        return getMessage(ChatMessageBean(if(serverMsgBean.uid == PreferencesManager.uid) serverMsgBean.to_uid.toInt() else serverMsgBean.uid,
                if (serverMsgBean.msg_id.isEmpty()) serverMsgBean.chat_text_id else serverMsgBean.msg_id,
                if (serverMsgBean.data.special_type == "msg_revoke" && serverMsgBean.data.specialData != null)  serverMsgBean.data.specialData!!.chat_text_id else serverMsgBean.chat_text_id,
                if (serverMsgBean.data.special_type == "msg_revoke" && serverMsgBean.data.specialData != null)  serverMsgBean.data.specialData!!.created_at_ms else serverMsgBean.created_at_ms.toLong(),
                message,
                "",
                if (TextUtils.isEmpty(serverMsgBean.data.filename)) "" else serverMsgBean.data.filename,
                if ((serverMsgBean.data.data_type == "video_chat_tips" && serverMsgBean.data.direct == "right")) serverMsgBean.to_uid.toInt() else serverMsgBean.uid,
                if ((serverMsgBean.data.data_type == "video_chat_tips" && serverMsgBean.data.direct == "right")) serverMsgBean.uid else serverMsgBean.to_uid.toInt(),
                if (serverMsgBean.uid == PreferencesManager.uid) serverMsgBean.to_avatar else serverMsgBean.avatar,
                if (serverMsgBean.uid == PreferencesManager.uid) serverMsgBean.to_nickname else serverMsgBean.nickname,
                serverMsgBean.data.data_type,
                1,
                jsonData?.toString() ?: JSONUtil.toJSON(serverMsgBean.data),
                serverMsgBean.data.url ?: "",
                serverMsgBean.data.duration))
    }

    /**
     * Dispatches on the type string alone. Several types share one class: "text", "text_tips" and
     * "system" all become TextMessage.
     */
    fun getMessage(msgBean: ChatMessageBean): Message {
        return when (msgBean.type) {
            "gift" -> {
                GiftMessage(msgBean)
            }
            "audio" -> {
                VoiceMessage(msgBean)
            }
            "text" -> {
                TextMessage(msgBean)
            }
            "gift_text" -> {
                TextAndGiftMessage(msgBean)
            }
            "open_vip_card" -> {
                InviteOpenVIPMessage(msgBean)
            }
            "open_vip" -> {OpenVIPMessage(msgBean)}
            "picture" -> {ImageMessage(msgBean)}
            "video_chat_tips" -> {VideoChatMessage(msgBean)}
            "text_tips" -> {TextMessage(msgBean)}
            "system"/*自定义系统消息*/ -> {//todo 区分真正的文本系统消息
                // System messages are built as plain text messages, the same as "text".
                TextMessage(msgBean)
            }
            "motion"-> {
                EmotionMessage(msgBean)
            }
            "custom" -> {CustomMessage(msgBean)}
            else -> {
                // Any type without a match, including an empty string, falls back to
                // UndefineMessage, so this overload always returns a Message.
                UndefineMessage(msgBean)
            }
        }
    }
}
