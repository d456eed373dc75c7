/*
 * Holds one gift message record as Gson reads it: the sender's uid and nickname, the receiver's
 * toUid and toNickname, and a nested MsgData payload under data. CreatedAtMs is a Long so that
 * millisecond timestamps fit.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName

data class GiftLog(
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("chat_text_id")
    val chatTextId: Int,
    @SerializedName("created_at_ms")
    val createdAtMs: Long,
    @SerializedName("data")
    val data: MsgData,
    @SerializedName("msg_id")
    val msgId: String,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("to_nickname")
    val toNickname: String,
    @SerializedName("push")
    val push: Int,
    @SerializedName("to_uid")
    val toUid: Int,
    @SerializedName("type")
    val type: String,
    @SerializedName("uid")
    val uid: Int
)
