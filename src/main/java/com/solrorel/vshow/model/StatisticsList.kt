/*
 * Gson model for a statistics response whose data object holds money_list, groups of amounts under
 * a type, and color_list, a list of strings.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

data class StatisticsList(
    @SerializedName("data")
    val data: Data
) : BaseResponseEntity() {
    data class Data(
        @SerializedName("money_list")
        val money_list: ArrayList<MoneyData>,
        @SerializedName("color_list")
        val color_list: ArrayList<String>
    ) {
        /**
         * Each group names a type and lists Money entries, which carry a type of their own.
         */
        data class MoneyData(
            @SerializedName("type")
            val type: String,
            @SerializedName("list")
            val list: ArrayList<Money>
        ) {
            /**
             * Since money is an Int, Gson rejects a fractional JSON amount.
             */
            data class Money(
                @SerializedName("money")
                val money: Int,
                @SerializedName("type")
                val type: String
            )
        }
    }
}
