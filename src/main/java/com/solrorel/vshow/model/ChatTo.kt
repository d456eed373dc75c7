/*
 * Gson model that pairs a uid with a Data profile block. The nested MultiLoginStatus carries only
 * a device id and is declared nullable.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName

data class ChatTo(
    @SerializedName("data")
    val data: Data,
    @SerializedName("uid")
    val uid: Int
) {
    /**
     * Several Kotlin property names differ from their JSON keys, for example dating_cover,
     * room_id, magisk_state and lu, so the SerializedName annotations alone decide which key fills
     * each property.
     */
    data class Data(
        @SerializedName("mtime")
        val mtime: Long,
        @SerializedName("age")
        val age: Int,
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("country")
        val country: String,
        @SerializedName("dating_cover")
        val datingCover: String,
        @SerializedName("gender")
        val gender: Int,
        @SerializedName("new")
        val new: Int,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("magisk_state")
        val maggiskState: Int,
        @SerializedName("room_id")
        val roomId: Int,
        @SerializedName("multi_login_status")
        val multiLoginStatus: MultiLoginStatus?,
        @SerializedName("lu")
        val livePlayUrl: String? = null
    ) {
        /**
         * The outer property is nullable, so callers must check it before reading deviceId.
         */
        data class MultiLoginStatus(
            @SerializedName("device_id")
            val deviceId: String
        )
    }
}
