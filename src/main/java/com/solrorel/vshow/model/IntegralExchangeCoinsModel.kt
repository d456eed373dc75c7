/*
 * Gson reads a top-level money string and an exchange block holding a ratio and a list of
 * money-to-coin pairs, all on the BaseResponseEntity base.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

/**
 *@class: IntegralExchangeCoinsModel
 *@description: 积分兑换钻石
 */
data class IntegralExchangeCoinsModel(
        @SerializedName("money")
        val money: String,
        @SerializedName("money_exchange_data")
        val money_exchange_data: ExchangeData
        ):BaseResponseEntity() {
    data class ExchangeData(
            @SerializedName("ratio")
            val ratio: String,
            @SerializedName("list")
            val list: ArrayList<Exchange>
            ) {
        /**
         * Each entry pairs a money amount with a coin amount, and both are kept as raw strings.
         */
        data class Exchange(
                @SerializedName("money")
                val money: String,
                @SerializedName("coin")
                val coin: String
                )
    }
}
