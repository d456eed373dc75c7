/*
 * Gson model of a list of ChatUpText entries plus a nullable top-level content string, extending
 * BaseResponseEntity.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class ChatUpList(
        @SerializedName("data")
        val data: List<ChatUpText>
) : BaseResponseEntity(){
    /**
     * The plain chat-up text the homepage's chat-up sheet offers above the gift rows.
     */
    @SerializedName("content")
    val content: String? = null

    /**
     * Only content and checked_state are var, so an entry can change those two in place after
     * parsing, while type, id and giftId stay fixed.
     */
    data class ChatUpText (
            @SerializedName("content")
            var content: String,
            @SerializedName("checked_state")
            var checked_state: Int,
            @SerializedName("type")
            val type: String,
            @SerializedName("id")
            val id: String,
            @SerializedName("gift_id")
            val giftId: Int
    )
}
