/*
 * Maps a message-list response through Gson: MessageList wraps a list of MessageBean entries, each
 * holding a sender's identity, message content and time, chat badge fields, and unread and top
 * counters.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.io.Serializable

/**
 * Gson fills the list from either "message_list" or "data" but writes it back under
 * "message_list".
 */
data class MessageList(@SerializedName(value = "message_list", alternate = ["data"]) val messageList: List<MessageBean>) : BaseResponseEntity() {

    /**
     * The alternate names let one bean read two payload shapes: "icon", "title" and "unread" fill
     * the same fields as "avatar", "nickname" and "unread_count"; only chatIcon may be null.
     */
    data class MessageBean(@SerializedName("uid") val uid: Int,
                           @SerializedName(value = "avatar", alternate = ["icon"]) val avatar: String,
                           @SerializedName(value = "nickname", alternate = ["title"]) var nickname: String,
                           @SerializedName("msg_id") var msgID: String,
                           @SerializedName("date") var date: Long,
                           @SerializedName("content") var content: String,
                           @SerializedName("chat_icon") var chatIcon: String?,
                           @SerializedName("chat_level") var chatLevel: Int,
                           @SerializedName("type") var type: String,
                           @SerializedName(value = "unread_count", alternate = ["unread"]) var unReadCount: Int,
                           @SerializedName("top") var top: Int

    ) : Serializable
}
