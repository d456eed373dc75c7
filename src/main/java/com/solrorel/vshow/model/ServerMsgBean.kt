/*
 * Maps one message record from JSON, with one property per key and a nested MsgData payload under
 * "data". Its timestamps come in mixed forms: last_time and updated_at are Long, while recieve_at,
 * created_at_ms and _created_at are Strings. Unlike the neighbouring models, it does not extend
 * the response base type.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName

data class ServerMsgBean(
    @SerializedName("chat_list_id")
    val chat_list_id: String,
    @SerializedName("uid")
    val uid: Int,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("last_time")
    val last_time: Long,
    @SerializedName("updated_at")
    val updated_at: Long,
    @SerializedName("type")
    val type: String,
    @SerializedName("msg_id")
    val msg_id: String,
    @SerializedName("chat_text_id")
    val chat_text_id: String,
    @SerializedName("recieve_at")
    val recieve_at: String,
    @SerializedName("created_at_ms")
    val created_at_ms: String,
    @SerializedName("_created_at")
    val _created_at: String,
    @SerializedName("to_uid")
    val to_uid: String,
    @SerializedName("to_avatar")
    val to_avatar: String,
    @SerializedName("to_nickname")
    val to_nickname: String,
    @SerializedName("data")
    var data: MsgData,
)
