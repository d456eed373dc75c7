/*
 * Models a paged guild-member JSON response, with a total_num count as a String and the parsed
 * members in a list.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class GuildMembers(
    @SerializedName("data")
    val data: Data
) : BaseResponseEntity() {
    data class Data(
        @SerializedName("total_num")
        val total_num: String,
        @SerializedName("list")
        val list: java.util.ArrayList<Member>
    ) {

        /**
         * user_info reuses ApplyList.Apply.UserInfo, so member entries and applications must share
         * one user JSON shape.
         */
        data class Member(
            @SerializedName("id")
            val id: String,
            @SerializedName("role")
            val role: String,
            @SerializedName("user_info")
            val user_info: ApplyList.Apply.UserInfo
        )
    }
}
