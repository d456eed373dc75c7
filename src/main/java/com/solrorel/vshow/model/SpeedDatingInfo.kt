/*
 * Holds one speed-dating profile decoded by Gson, where some JSON keys land on renamed properties:
 * "id" becomes uid, "home_id" becomes roomId and "dating_server_topic_user" becomes
 * datingServerTopic.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.io.Serializable

/**
 * Serializable lets Java serialization write the whole object, so every nested value, including
 * the list Gson builds for datingServerTopic, must be serializable as well.
 */
data class SpeedDatingInfo(
    @SerializedName("id")
    val uid: Int,
    @SerializedName("home_id")
    val roomId: Int,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("sign")
    val sign: String,
    @SerializedName("gender")
    val gender: Int,
    @SerializedName("age")
    val age: Int,
    @SerializedName("country")
    val country: String,
    @SerializedName("dating_cover")
    val datingCover: String,
    @SerializedName("dating_next_time")
    val datingNextTime: Int,
    @SerializedName("dating_play_url")
    val datingPlayUrl: String,
    @SerializedName("dating_ann")
    val datingAnn: String,
    @SerializedName("video_chat_price")
    val videoChatPrice: Int,
    @SerializedName("dating_server_topic_user")
    val datingServerTopic: List<String>
) : BaseResponseEntity(), Serializable
