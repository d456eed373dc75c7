/*
 * Maps a response whose pop_param object holds three integers, display_time, interval and state,
 * onto PopParam through Gson's serialized names.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class PopVideoChat(@SerializedName("pop_param") val popParam: PopParam) : BaseResponseEntity() {

    data class PopParam (
        @SerializedName("display_time") val displayTime: Int,
        @SerializedName("interval") val interval: Int,
        @SerializedName("state") val state: Int
    )
}
