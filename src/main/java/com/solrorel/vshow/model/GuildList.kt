/*
 * Models a guild-list JSON response that Gson fills by matching each @SerializedName key to a
 * field. Each guild nests a Level object and a ChairmanInfo object. The Level type is also reused
 * by GuildOwner, so a change to its fields changes how both responses parse.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class GuildList(
    @SerializedName("data")
    val data: List<Guild>
) : BaseResponseEntity() {
    /**
     * apply_status is the only var in these models, so a caller can update a parsed guild's status
     * in place. Counts such as member_no and the coin values in Level arrive as Strings and must
     * be parsed before any arithmetic.
     */
    data class Guild(
        @SerializedName("name")
        val name: String,
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("member_no")
        val member_no: String,
        @SerializedName("union_id")
        val union_id: String,
        @SerializedName("apply_status")
        var apply_status: Int,
        @SerializedName("level")
        val level: Level,
        @SerializedName("chairman_info")
        val chairman_info: ChairmanInfo
    ) {
        data class ChairmanInfo(
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("uid")
            val uid: String
        )

        data class Level(
            @SerializedName("level")
            val level: String,
            @SerializedName("next_level_coins")
            val next_level_coins: String,
            @SerializedName("cu_coins")
            val cu_coins: String
        )
    }
}
