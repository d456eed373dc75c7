/*
 * Gson model whose data block is nullable and, when present, holds five strings: type, icon,
 * event, text and button text.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class CheckOpenVIPTips(
        @SerializedName("data")
        val data: Data?
) : BaseResponseEntity() {
    /**
     * Callers must check the outer data for null before reading any of these fields.
     */
    data class Data(
            @SerializedName("data_type")
            val data_type: String,
            @SerializedName("icon")
            val icon: String,
            @SerializedName("event")
            val event: String,
            @SerializedName("text")
            val text: String,
            @SerializedName("btn_text")
            val btn_text: String
    )
}
