/*
 * Describes one chat message as read from and written to JSON by Gson, where each property maps to
 * the key in its SerializedName annotation, so renaming a Kotlin property leaves the JSON key
 * unchanged. When built from Kotlin code, url defaults to an empty string and duration to zero.
 */
package com.solrorel.vshow.modules.chat.model

import com.google.gson.annotations.SerializedName

data class ChatMessageBean(
    @SerializedName("uid")
    val uid: Int,

    @SerializedName("msg_id")
    var msgID: String,
    @SerializedName("chat_text_id")
    var chat_text_id: String,

    @SerializedName("create_time")
    var createTime: Long,
    @SerializedName("content")
    val content: String,
    @SerializedName("translation")
    var translation: String,
    @SerializedName("image_url")
    var imageUrl: String,

    @SerializedName("from_uid")
    val fromUid: Int,
    @SerializedName("to_uid")
    val toUid: Int,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("nickname")
    val nickname: String,

    @SerializedName("type")
    val type: String,
    @SerializedName("state")
    var state: Int,

    @SerializedName("json")
    var json: String,

    @SerializedName("url")
    var url: String = "",
    @SerializedName("duration")
    var duration: Long = 0

) {
    /**
     * Holds a gift's id, image and count, read from the JSON keys id, image and count.
     */
    data class Gift(
        @SerializedName("id")
        var giftID: String,
        @SerializedName("image")
        var giftImage: String,
        @SerializedName("count")
        var count: Int
    )
}
