/*
 * Gson response whose msg_list object wraps the server message list, read as msg_list.list.
 */
package com.solrorel.vshow.modules.chat.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.model.ServerMsgBean
import com.solrorel.vshow.net.http.BaseResponseEntity

data class ServerMessageModel(
        @SerializedName("msg_list")
        val msg_list: MsgList

) : BaseResponseEntity() {

    /**
     * Mirrors the nested JSON object, so the messages sit one level below msg_list.
     */
    data class MsgList(
            @SerializedName("list")
            val list: List<ServerMsgBean>
    )

}
