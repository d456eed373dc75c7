/*
 * Holds a Gson-parsed response whose "data" object wraps a plain "list" of strings.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class OTTBandList(@SerializedName("data") val data: Data) : BaseResponseEntity() {

    data class Data(@SerializedName("list") val list: List<String>)
}
