/*
 * Holds a Gson-parsed response whose "data" is a JSON array of entries, each mapping "code" and
 * "name" strings.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.io.Serializable

data class OTTCurrencyList(@SerializedName("data") val data: List<Data>) : BaseResponseEntity() {

    data class Data(@SerializedName("code") val code: String,
                    @SerializedName("name") val name: String) : Serializable
}
