package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * `user/interactive-overview`: one entry per kind of interaction notice, with the type used by
 * `user/interactive-list` ("interactive" for likes and comments, "apply_msg" for date sign-ups),
 * how many are unread and the newest one's text and time.
 */
data class InteractiveOverview(
    @SerializedName("data") val data: List<Item>
) : BaseResponseEntity() {

    data class Item(
        @SerializedName("type") val type: String,
        @SerializedName("unread_count") val unreadCount: Int,
        @SerializedName("content") val content: String,
        @SerializedName("created_time") val createdTime: String
    )
}
