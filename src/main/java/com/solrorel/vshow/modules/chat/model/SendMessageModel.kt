/*
 * Gson response for a sent chat message. Alongside the base response fields it carries the
 * content, an int friend flag, an optional gift tip, and the server's copy of the message under
 * "msg".
 */
package com.solrorel.vshow.modules.chat.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.model.ServerMsgBean
import com.solrorel.vshow.net.http.BaseResponseEntity

data class SendMessageModel(

        @SerializedName("gift_text_tips")
        val gift_text_tips: String?,
        @SerializedName("content")
        val content: String,
        @SerializedName("is_friend")
        val is_friend: Int,
        @SerializedName("msg")
        val serverMsg: ServerMsgBean

) : BaseResponseEntity()
