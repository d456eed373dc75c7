/*
 * Maps an SMS response whose data object carries a single is_register Int, read through Data.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class SMSModel(
    @SerializedName("data")
    val `data`: Data
) : BaseResponseEntity() {
    data class Data(
        @SerializedName("is_register")
        val is_register: Int
    )
}
