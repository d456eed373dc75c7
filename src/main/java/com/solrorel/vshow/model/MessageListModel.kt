/*
 * Describes the Gson shape of a chat-list response: a "chat_list" object becomes ChatList, which
 * holds Msg entries plus last_time and over values, and each Msg nests its "last_msg" payload.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * No alternate names are declared in this model, so each JSON key must match exactly.
 */
data class MessageListModel(@SerializedName("chat_list") val chat_list: ChatList) :
    BaseResponseEntity() {

    data class ChatList(
        @SerializedName("list") val list: List<Msg>,
        @SerializedName("last_time") val last_time: Long,
        @SerializedName("over") val over: String
    ) {

        /**
         * is_fav and sort are read as JSON numbers while can_sort must be a JSON boolean; the
         * "last_msg" object maps to the data property.
         */
        data class Msg(
            @SerializedName("chat_list_id") val chat_list_id: String,
            @SerializedName("uid") val uid: Int,
            @SerializedName("nickname") val nickname: String,
            @SerializedName("avatar") val avatar: String,
            @SerializedName("last_time") val last_time: Long,
            @SerializedName("chat_icon") var chatIcon: String,
            @SerializedName("chat_level") var chatLevel: Int,
            @SerializedName("updated_at") val updated_at: Long,
            @SerializedName("created_at") val created_at: Long,
            @SerializedName("unreads") val unreads: Int,
            @SerializedName("is_fav") val is_fav: Int,
            @SerializedName("sort") val sort: Int,
            @SerializedName("can_sort") val can_sort: Boolean,
            @SerializedName("chat_type") val chat_type: String,
            @SerializedName("last_msg") val data: MsgData
        ) {
            /**
             * Reads "data_type", "content" and a "custom" array whose items become CustomData
             * values in an ArrayList.
             */
            data class Data(
                @SerializedName("data_type") val data_type: String,
                @SerializedName("content") val content: String,
                @SerializedName("custom") val custom: ArrayList<CustomData>
            )
        }
    }
}
