/*
 * Holds the user and room details for entering a dating room. Alternate names let one class parse
 * payloads that use either key.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class RoomDatingIn(
    @SerializedName(value = "id", alternate = ["uid"])
    val uid: Int,
    @SerializedName("token")
    val token: String,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("gender")
    val gender: Int,
    @SerializedName("age")
    val age: Int,
    @SerializedName("birthday")
    val birthday: String,
    @SerializedName("country")
    val country: String = "CN",
    @SerializedName("dating_cover")
    val datingCover: String,
    @SerializedName("dating_ann")
    val datingAnn: String,
    @SerializedName(value = "dating_server_topic", alternate = ["dating_chat_topic"])
    val topics: List<String>
) : BaseResponseEntity()
