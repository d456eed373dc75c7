/*
 * Describes a recharge response as Gson reads it: a coin balance, one PayConfig with the recharge
 * tiers, and the available payment channels. It extends BaseResponseEntity, so the shared response
 * fields come along with these.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

data class ReChargeModel(
    @SerializedName("coins")
    val coins: String,
    @SerializedName("pay_config")
    val pay_config: PayConfig,
    @SerializedName("pay_type_list")
    val pay_type_list: List<PayType>
) : BaseResponseEntity() {
    /**
     * Groups the recharge settings; list holds the tiers, each a Recharge entry, and vip is a list
     * of plain strings.
     */
    data class PayConfig(
        @SerializedName("agree")
        val agree: String,
        @SerializedName("id")
        val id: String,
        @SerializedName("checked_id") val checked_id: String,
        @SerializedName("vip")
        val vip: List<String>,
        @SerializedName("list")
        val list: ArrayList<Recharge>
    ) {
        /**
         * One recharge tier; rmb and coin are strings, so any arithmetic on them needs parsing
         * first.
         */
        data class Recharge(
            @SerializedName("rmb")
            val rmb: String,
            @SerializedName("coin")
            val coin: String,
            @SerializedName("intro")
            val intro: String
        )
    }

    /**
     * One payment channel; every field is a string taken from the JSON key named in its
     * annotation.
     */
    data class PayType(
        @SerializedName("code") val code: String,
        @SerializedName("client") val client: String,
        @SerializedName("url") val url: String,
        @SerializedName("system") val system: String,
        @SerializedName("app_id") val app_id: String,
        @SerializedName("channel_id") val channel_id: String,
        @SerializedName("referer") val referer: String
    )
}
