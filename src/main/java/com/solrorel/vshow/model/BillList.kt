/*
 * Gson builds this nested tree from one response: a coin total string plus a "coin_log_list"
 * array, where each entry holds a text block with a list of action entries.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class BillList(
    @SerializedName("coins")
    val coins: String,
    @SerializedName("coin_log_list")
    val billList: List<BillData>
) : BaseResponseEntity() {
    /**
     * Amounts and timestamps all arrive as strings, so callers must parse them before doing
     * arithmetic or sorting.
     */
    data class BillData(
        @SerializedName("uid") val uid: String,
        @SerializedName("to_uid") val to_uid: String,
        @SerializedName("type") val type: String,
        @SerializedName("coins") val coins: String,
        @SerializedName("has_coins") val has_coins: String,
        @SerializedName("money") val money: String,
        @SerializedName("has_money") val has_money: String,
        @SerializedName("created_at") val created_at: String,
        @SerializedName("created_at_text") val created_at_text: String,
        @SerializedName("custom_text") val custom_text: CustomData
    ) {
        data class CustomData(
            @SerializedName("text") val text: String,
            @SerializedName("custom") val custom: List<Custom>
        ) {
            /**
             * Each entry pairs an action string and a title with a params object that holds a
             * single id string.
             */
            data class Custom(
                @SerializedName("action") val action: String,
                @SerializedName("params") val params: Param,
                @SerializedName("title") val title: String
            ) {
                data class Param(
                    @SerializedName("id") val id: String
                ) {

                }
            }
        }
    }
}
