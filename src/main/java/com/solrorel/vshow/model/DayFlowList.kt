/*
 * Parses a data array of flow records carrying ids, a date string and coins.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class DayFlowList(@SerializedName("data") val data: ArrayList<Flow>) : BaseResponseEntity() {
    data class Flow(
        @SerializedName("id") val id: Int,
        @SerializedName("uid") val uid: Int,
        @SerializedName("union_id") val union_id: Int,
        @SerializedName("date") val date: String,
        @SerializedName("coins") var coins: Int
    )
}
