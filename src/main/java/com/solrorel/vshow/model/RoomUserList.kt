/*
 * Gson maps a room response into this class: room-wide counters and today's totals, plus one Data
 * entry per user, with each field bound to its snake_case JSON key.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * count is an Int, but today's chat count, money and view count arrive as strings, so callers must
 * parse them before doing arithmetic.
 */
data class RoomUserList(
    @SerializedName("count")
    val count: Int,
    @SerializedName("created_at_ms")
    val createdAtMs: String,
    @SerializedName("data")
    val `data`: List<Data>,
    @SerializedName("id")
    val id: String,
    @SerializedName("room_id")
    val roomId: String,
    @SerializedName("today_chat_count")
    val todayChatCount: String,
    @SerializedName("today_money")
    val todayMoney: String,
    @SerializedName("today_view_count")
    val todayViewCount: String,
    @SerializedName("type")
    val type: String
) : BaseResponseEntity() {
    /**
     * Each entry describes one user; uid, age and isAuth are Ints, while the levels, gender and
     * country stay strings.
     */
    data class Data(
        @SerializedName("age")
        val age: Int,
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("country")
        val country: String,
        @SerializedName("gender")
        val gender: String,
        @SerializedName("is_auth")
        val isAuth: Int,
        @SerializedName("live_level")
        val liveLevel: String,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("uid")
        val uid: Int,
        @SerializedName("wealth_level")
        val wealthLevel: String
    )
}
