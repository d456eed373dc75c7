/*
 * Gson maps a response's data object into Data, which holds bank, card, country and currency
 * details; data is nullable, so a response without it still decodes.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.io.Serializable

data class AuthDetail(
    @SerializedName("data") val data: Data?
) : BaseResponseEntity() {
    /**
     * Data implements Serializable, so it can go through Java serialization; snake_case keys map
     * to camelCase properties, id is read as an Int, time as a Long, and the rest as strings.
     */
    data class Data(
        @SerializedName("bank_code") val bankCode: String,
        @SerializedName("bank_id") val bankId: String,
        @SerializedName("bank_name") val bankName: String,
        @SerializedName("bank_phone") val bankPhone: String,
        @SerializedName("bank_pic") val bankPic: String,
        @SerializedName("bank_state") val bankState: String,
        @SerializedName("card_name") val cardName: String,
        @SerializedName("country") val country: String,
        @SerializedName("id") val id: Int,
        @SerializedName("time") val time: Long,
        @SerializedName("card_id") val cardId: String,
        @SerializedName("currency_code") val currencyCode: String,
        @SerializedName("currency_name") val currencyName: String
    ) : Serializable
}
