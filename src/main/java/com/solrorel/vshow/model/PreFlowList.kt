/*
 * Maps a response's data array into Flow records, each with two user ids, a type, creation text, a
 * coin amount and nested custom text.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

data class PreFlowList(@SerializedName("data") val data: ArrayList<Flow>) : BaseResponseEntity() {

    /**
     * All scalars, expend_coins included, are Strings; expend_coins and custom_text are var, so
     * they can be replaced after parsing.
     */
    data class Flow(
        @SerializedName("to_uid") val to_uid: String,
        @SerializedName("uid") val uid: String,
        @SerializedName("type") val type: String,
        @SerializedName("created_at_text") val created_at_text: String,
        @SerializedName("expend_coins") var expend_coins: String,
        @SerializedName("custom_text") var custom_text: Custom
        ){
        data class Custom(
            @SerializedName("text") var text: String,
            @SerializedName("custom") var custom: ArrayList<CustomData>
        )
    }
}
