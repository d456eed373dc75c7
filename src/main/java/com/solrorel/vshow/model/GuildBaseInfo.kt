/*
 * Gson response model: a nested data object carries one attention_text string, alongside the
 * fields inherited from BaseResponseEntity.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class GuildBaseInfo(
    @SerializedName("data")
    val data: Data
) : BaseResponseEntity() {
    data class Data(
        @SerializedName("attention_text")
        val attention_text: String
    )
}
