/*
 * Holds the parsed response for a nearby-users request: Gson fills the inherited base response
 * fields plus a list of UserInfo entries read from the "data" key. Each UserInfo is identified by
 * its uid alone, so list lookups, distinct calls and hash collections treat two entries with the
 * same uid as one user whatever their other fields hold.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

data class NearUserList(
    @SerializedName("data")
    val `data`: List<UserInfo>
) : BaseResponseEntity(){
    /**
     * Because identity rests only on uid, the var fields such as isFav or photoList can be
     * reassigned after parsing without changing an entry's equality or hash.
     */
    data class UserInfo(
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("origin_nickname")
        val origin_nickname: String,
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("sign")
        val sign: String,
        @SerializedName("is_online")
        val is_online: Int,
        @SerializedName("dating_cover")
        val dating_cover: String,
        @SerializedName("country")
        val country: String,
        @SerializedName("gender")
        val gender: Int,
        @SerializedName("age")
        val age: Int,
        @SerializedName("is_dating")
        val is_dating: Int,
        /**
         * 语音聊天加价
         */
        @SerializedName("voice_chat_jia")
        val voice_chat_jia: Int,
        @SerializedName("distance_km")
        val distance_km: Float,
        @SerializedName("distance_text")
        val distance_text: String,
        /**
         * 视频通话价格
         */
        @SerializedName("video_chat_price")
        val videoChatPrice: Int,
        @SerializedName("photo_list")
        var photoList: ArrayList<User.Photo>,
        @SerializedName("uid")
        val uid: Int,
        @SerializedName("is_fav")
        var isFav: Int,
        @SerializedName("is_first_chat")
        var isFirstChat: Int,
        @SerializedName("detail_data")
        var detailData: User.DetailData
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // The javaClass check keeps a NewUserList.UserInfo with the same uid from comparing
            // equal to this class.
            if (javaClass != other?.javaClass) return false

            other as UserInfo

            return uid == other.uid
        }

        override fun hashCode(): Int {
            // Returning uid directly stays consistent with equals, e.g. uid 42 hashes to 42.
            return uid
        }
    }
}
