/*
 * Wraps a response whose data array carries quick-reply entries, each reduced to a text string.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class FastReplyList(@SerializedName("data") val data: List<FastReplyText>): BaseResponseEntity() {
    data class FastReplyText(
            @SerializedName("text") val text: String
    )
}
