/*
 * Gson decodes a response's data array into Apply records, each pairing an id with a nested
 * user_info profile object.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class ApplyList(
        @SerializedName("data") val data: List<Apply>
) : BaseResponseEntity() {

    data class Apply(
            @SerializedName("id") val id: String,
            @SerializedName("user_info") val user_info: UserInfo
    ) {
        /**
         * gender and age are read as Int values, and the other profile fields as strings.
         */
        data class UserInfo(
                @SerializedName("nickname") val nickname: String,
                @SerializedName("avatar") val avatar: String,
                @SerializedName("sign") val sign: String,
                @SerializedName("gender") val gender: Int,
                @SerializedName("age") val age: Int,
                @SerializedName("uid") val uid: String
        )

    }
}
