/*
 * Describes a user search response that Gson reads from either the "data" or the "new_user_list"
 * JSON key, on top of the shared response base type. Each entry's equality and hash depend on uid
 * alone, so entries with the same uid match in sets, maps and list lookups even when other fields
 * differ.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class SearchUserList(
    @SerializedName(value = "data", alternate = ["new_user_list"])
    val data: ArrayList<UserInfo>?
) : BaseResponseEntity() {
    data class UserInfo(
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("origin_nickname")
        val origin_nickname: String,
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("country")
        val country: String,
        @SerializedName("gender")
        val gender: Int,
        @SerializedName("age")
        val age: Int,
        @SerializedName("sign")
        val sign: String,
        @SerializedName("photo_list")
        var photoList: ArrayList<User.Photo>,
        @SerializedName("is_online")
        val is_online: Int,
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
        var detailData: User.DetailData,
    ) {
        /**
         * Replaces the data-class equality over every field: only the class and uid are compared,
         * so nickname, isFav and the rest are ignored.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as UserInfo

            if (uid != other.uid) return false

            return true
        }

        override fun hashCode(): Int {
            // Returning uid keeps the hash consistent with equals; uid 42 hashes to 42.
            return uid
        }
    }
}
