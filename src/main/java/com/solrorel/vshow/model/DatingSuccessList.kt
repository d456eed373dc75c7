/*
 * Parses a response whose data array holds text entries, each wrapped as a TextData.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class DatingSuccessList(@SerializedName("data") val data: ArrayList<TextData>) :
    BaseResponseEntity() {
    data class TextData(@SerializedName("text") val text: String)
}
