/*
 * Models a guild-owner summary response holding the guild name, a level block and two numeric
 * pairs. The level block reuses GuildList.Guild.Level, so its JSON keys must match the guild
 * list's.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class GuildOwner(
    @SerializedName("data")
    val data: Data
) : BaseResponseEntity() {
    data class Data(
        @SerializedName("union_info")
        val union_info: UnionInfo,
        @SerializedName("level")
        val level: GuildList.Guild.Level,
        @SerializedName("month_income")
        val month_income: MonthIncome,
        @SerializedName("live")
        val live: MonthIncome
    ) {
        /**
         * One type serves both month_income and live, so both JSON objects must carry prev_num and
         * cu_num, which are read as Strings.
         */
        data class MonthIncome(
            @SerializedName("prev_num")
            val prev_num: String,
            @SerializedName("cu_num")
            val cu_num: String
        )

        data class UnionInfo(
            @SerializedName("name")
            val name: String
        )
    }
}
