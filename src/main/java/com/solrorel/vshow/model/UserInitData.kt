/*
 * Gson model of a response whose optional data block holds coin and money counts, plus an optional
 * VIP modal and prize description. Each property reads the JSON key named in its SerializedName
 * annotation, and the class extends BaseResponseEntity.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * The top-level data is nullable, so a response without a data object parses with data set to
 * null.
 */
data class UserInitData(
        @SerializedName("data")
        val data: Data?
):BaseResponseEntity() {
    /**
     * All four fields are nullable, so callers must check each one; a missing vip_modal or
     * new_prize key leaves that field null.
     */
    data class Data(
            @SerializedName("new_coins")
            val new_coins: Int?,
            @SerializedName("new_money")
            val new_money: Int?,
            @SerializedName("vip_modal")
            val vip_modal: VipModel?,
            @SerializedName("new_prize")
            val new_prize: PrizeModel?
    ) {
        /**
         * Current and original prices are kept as strings, and ttl is the only numeric field.
         */
        data class VipModel(
                @SerializedName("icon")
                val icon: String,
                @SerializedName("bg")
                val bg: String,
                @SerializedName("title")
                val title: String,
                @SerializedName("intro")
                val intro: String,
                @SerializedName("cu_price_title")
                val cu_price_title: String,
                @SerializedName("cu_price_amount")
                val cu_price_amount: String,
                @SerializedName("or_price_title")
                val or_price_title: String,
                @SerializedName("or_price_amount")
                val or_price_amount: String,
                @SerializedName("ttl")
                val ttl: Long,
                @SerializedName("btn_text")
                val btn_text: String,
                @SerializedName("btn_color")
                val btn_color: String
        )

        data class PrizeModel(
                @SerializedName("type")
                val type: String,
                @SerializedName("title")
                val title: String,
                @SerializedName("prize")
                val prize: String,
                @SerializedName("unit")
                val unit: String,
                @SerializedName("tips1")
                val tips1: String
        )
    }
}
