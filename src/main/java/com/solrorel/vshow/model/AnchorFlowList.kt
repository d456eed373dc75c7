/*
 * Gson turns the response's data array into a list of Flow entries, one per user.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * 主播流水
 */
data class AnchorFlowList(
    @SerializedName("data") val data: ArrayList<Flow>
) : BaseResponseEntity() {
    /**
     * valid_days is read as an Int, while live_length is kept as the server's string.
     */
    data class Flow(
        @SerializedName("nickname") val nickname: String,
        @SerializedName("uid") val uid: String,
        @SerializedName("avatar") val avatar: String,
        @SerializedName("valid_days") val valid_days: Int,
        @SerializedName("live_length") val live_length: String
    )
}
