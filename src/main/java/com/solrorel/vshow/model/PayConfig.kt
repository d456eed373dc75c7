/*
 * Holds a Gson-parsed payment configuration whose "data" object combines the available pay
 * channels, a "coins" string and a price list. The price list pairs its entries with
 * "selected_index", so the two must be read together.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class PayConfig(
        @SerializedName("data") val data: Data
) : BaseResponseEntity() {
    data class Data(
            @SerializedName("channel_list") val channelList: List<Channel>,
            @SerializedName("coins") val coins: String,
            @SerializedName("pay_list") val payList: PayList
    ) {
        /**
         * One payment channel, with "pay_type" and "url" kept as raw strings.
         */
        data class Channel(
                @SerializedName("code") val code: String,
                @SerializedName("icon") val icon: String,
                @SerializedName("name") val name: String,
                @SerializedName("pay_type") val payType: String,
                @SerializedName("url") val url: String
        )

        /**
         * selectedIndex is a position in list, and nothing here checks that it lies within 0 until
         * list.size; for example, 3 with a two-item list would be out of range.
         */
        data class PayList(
                @SerializedName("list") val list: List<PayListItem>,
                @SerializedName("selected_index") val selectedIndex: Int
        ) {
            /**
             * amount is a Double while coin stays a string, and discount is nullable because the
             * JSON may omit it.
             */
            data class PayListItem(
                    @SerializedName("amount") val amount: Double,
                    @SerializedName("coin") val coin: String,
                    @SerializedName("cu_symbol") val cuSymbol: String,
                    @SerializedName("gid") val gid: String,
                    @SerializedName("discount") val discount: String? = null
            )
        }
    }
}
