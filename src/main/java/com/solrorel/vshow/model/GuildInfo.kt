/*
 * Gson response model for one guild's details: a nullable data object holds profile strings, level
 * and chairman records from GuildList, and a member roster whose entries use ApplyList's user info
 * type.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * Data is nullable, so readers must handle a response with no data object.
 */
data class GuildInfo(
    @SerializedName("data")
    val data: Data?
) : BaseResponseEntity(){
    /**
     * Counts and flags such as member_no and is_edit are typed as String, so numeric or boolean
     * use needs parsing.
     */
    data class Data(
        @SerializedName("name")
        val name: String,
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("material")
        val material: ArrayList<String>,
        @SerializedName("intro")
        val intro: String,
        @SerializedName("notice")
        val notice: String,
        @SerializedName("member_no")
        val member_no:String,
        @SerializedName("is_edit")
        val is_edit:String,
        @SerializedName("union_id")
        val union_id: String,
        @SerializedName("union_status")
        val union_status: String,
        @SerializedName("level")
        val level: GuildList.Guild.Level,
        @SerializedName("chairman_info")
        val chairman_info: GuildList.Guild.ChairmanInfo,
        @SerializedName("member")
        val members: Members
    ){
        /**
         * total_num is parsed separately from list, so nothing here ties it to list.size.
         */
        data class Members(
            @SerializedName("total_num")
            val total_num:String,
            @SerializedName("list")
            val list:ArrayList<Member>
        ){
            data class Member(
                @SerializedName("id")
                val id:String,
                @SerializedName("role")
                val role:String,
                @SerializedName("user_info")
                val user_info:ApplyList.Apply.UserInfo
            )
        }
    }

}
