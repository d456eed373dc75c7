/*
 * Gson maps an interaction-message response here: the JSON "data" array becomes interactList, and
 * each Interact entry records who acted (userInfo), the operation type, timestamps, content and a
 * nested Data object for the resource involved. The outer class also inherits the members of
 * BaseResponseEntity. Only read_at is declared var, so it alone can be reassigned after parsing.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * 动态互动消息列表
 */
data class DynamicInteractList(
        @SerializedName("data")
        val interactList: ArrayList<Interact>
) : BaseResponseEntity() {

    /**
     * 谁在什么时候做了什么 <消息>
     */
    data class Interact(
        @SerializedName("id")
        val id: String,

        @SerializedName("read_at")
        var read_at: String,

        //与之关联的封面
        @SerializedName("file")
        val file: String,

        @SerializedName("oper_type")
        val oper_type: String,

        @SerializedName("created_time")
        val created_time: String,

        @SerializedName("content")
        val content: String,

        @SerializedName("data")
        val data: Data,

        //谁
        @SerializedName("user_info")
        val userInfo: User
    ) {

        /**
         * Each message's own "data" key fills this object, separately from the outer list's "data"
         * key, and its four plain strings identify the resource acted on.
         */
        data class Data(
            //资源类型
            @SerializedName("res_type")
            val res_type: String,

            //该资源的封面
            @SerializedName("res_file")
            val res_file: String,

            //数据类型
            @SerializedName("data_type")
            val data_type: String,

            //数据ID
            @SerializedName("data_type_id")
            val data_type_id: String
        )
    }

}
