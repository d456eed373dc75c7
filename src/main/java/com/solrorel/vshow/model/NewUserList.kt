/*
 * Holds the parsed response for a new-user list: Gson reads a union_id and a list of UserInfo
 * entries, taking the list from the "new_user_list" key or, through the alternate name, from a
 * "data" key, so either payload shape fills the same field. Entries carry profile, pricing,
 * distance and stream address fields, and like the nearby-user model they are compared only by
 * uid.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

/**
 * 新人列表
 * @property union_id Int
 * @property data ArrayList<UserInfo> 用户列表数据
 */
data class NewUserList(
    @SerializedName("union_id")
    val union_id: Int,
    @SerializedName(alternate = ["data"],value = "new_user_list")
    val data: ArrayList<UserInfo>
) : BaseResponseEntity() {
    /**
     * Equality and hashing follow uid only, so reassigning the var fields isFav, isFirstChat,
     * photoList or detailData after parsing leaves an entry's place in a hash set unchanged.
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
        @SerializedName("is_online")
        val is_online: Int,
        @SerializedName("dating_play_url")
        val dating_play_url: String,
        /**
         * 拉流地址前缀
         */
        @SerializedName("live_push_prefix")
        val live_push_prefix: String,

        /**
         * 拉流地址后缀
         */
        @SerializedName("live_push_suffix")
        val live_push_suffix: String,
        /**
         * 视频通话价格
         */
        @SerializedName("video_chat_price")
        val videoChatPrice: Int,
        /**
         * 视频聊天加价
         */
        @SerializedName("video_chat_jia")
        val video_chat_jia: Int,
        @SerializedName("photo_list")
        var photoList: ArrayList<User.Photo>,
        @SerializedName("uid")
        val uid: Int,
        @SerializedName("distance_km")
        val distance_km: Float,
        @SerializedName("distance_text")
        val distance_text: String,
        @SerializedName("is_fav")
        var isFav: Int,
        @SerializedName("is_first_chat")
        var isFirstChat: Int,
        @SerializedName("detail_data")
        var detailData: User.DetailData
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Comparing javaClass means an entry of this class never equals a
            // NearUserList.UserInfo, even when both share a uid.
            if (javaClass != other?.javaClass) return false

            other as UserInfo

            // Two entries with uid 7 from separate responses compare equal here even if their
            // nickname or price differ, so contains or distinct on a list treats the second as a
            // repeat.
            return uid == other.uid
        }

        override fun hashCode(): Int {
            // The hash is the uid itself, matching equals.
            return uid
        }
    }
}
