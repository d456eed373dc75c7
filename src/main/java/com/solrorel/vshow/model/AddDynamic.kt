package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * Result of dynamic/create: "data" holds the id of the created dynamic.
 */
data class AddDynamic(
    @SerializedName("data")
    val data: Data
) : BaseResponseEntity() {
    data class Data(
        @SerializedName("id")
        val id: String
    )
}
