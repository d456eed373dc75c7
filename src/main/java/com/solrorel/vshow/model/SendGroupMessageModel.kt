/*
 * Carries message text and recipient id strings under the "content" and "to_uid" keys.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class SendGroupMessageModel(
    @SerializedName("content")
    val content: String,
    @SerializedName("to_uid")
    val to_uid: ArrayList<String>
) : BaseResponseEntity()
