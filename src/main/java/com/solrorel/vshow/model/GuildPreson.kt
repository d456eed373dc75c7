/*
 * Gson maps a response's "data" object onto these nested types: the union name, a level type
 * reused from GuildList.Guild.Level, monthly income and live figures, with BaseResponseEntity as
 * the shared base.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 *@class: GuildPreson
 *@description: 公会相关数据
 */
data class GuildPreson(
        @SerializedName("data")val data: Data
):BaseResponseEntity() {
    data class Data(
            @SerializedName("union_info")val union_info: UnionInfo,
            @SerializedName("level")val  level: GuildList.Guild.Level,
            @SerializedName("month_income")val month_income: MonthIncome,
            @SerializedName("live")val live: Live
    ) {
        data class UnionInfo(
                @SerializedName("name")val name: String
        )
        data class MonthIncome(
                @SerializedName("prev_num")val prev_num: String,
                @SerializedName("cu_num")val cu_num: String
        )
        /**
         * valid_days and live_length share the ValidDays shape, so both parse the same three keys.
         */
        data class Live(
                @SerializedName("valid_days")val valid_days: ValidDays,
                @SerializedName("live_length")val live_length: ValidDays
        ) {
            /**
             * progress and target must be JSON numbers for Gson to fill these Int fields, while
             * value is kept as the string that was sent.
             */
            data class ValidDays(
                    @SerializedName("progress")val progress: Int,
                    @SerializedName("value")val value: String,
                    @SerializedName("target")val target: Int

            )
        }

    }
}
