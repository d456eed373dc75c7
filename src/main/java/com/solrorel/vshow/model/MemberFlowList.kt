/*
 * Maps a reply whose data key holds an array into an ArrayList of Flow entries, extending
 * BaseResponseEntity.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

data class MemberFlowList(
    @SerializedName("data")
    val data: ArrayList<Flow>
) : BaseResponseEntity() {

    /**
     * All fields, coins included, are Strings; parse coins before arithmetic.
     */
    data class Flow(
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("uid")
        val uid: String,
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("coins")
        val coins: String
    )

}
