/*
 * Gson-mapped server payload with a list of message strings and a status code, plus a millisecond
 * creation time and a type, extending BaseResponseEntity.
 */
package com.solrorel.vshow.modules.chat.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

data class UpdateMessageModel(
    @SerializedName("data") val data: Data,
    @SerializedName("created_at_ms") val created_at_ms: Long,
    @SerializedName("type") val type: String
): BaseResponseEntity() {

    data class Data(
        @SerializedName("msg_list") val list: ArrayList<String>,
        @SerializedName("status") val status: Int
    )
}
