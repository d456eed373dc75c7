/*
 * Gson model of a response with a money value and a nested task schedule, extending
 * BaseResponseEntity.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class ChatTaskAndMoney(
        @SerializedName("money")
        val money: String,
        @SerializedName("task_schedule")
        val task_schedule: Task
) : BaseResponseEntity(){
    /**
     * All three fields are strings, so callers must parse finish_count and total_count before
     * comparing or doing arithmetic on them.
     */
    data class Task (
            @SerializedName("finish_count")
            val finish_count: String,
            @SerializedName("total_count")
            val total_count: String,
            @SerializedName("is_show")
            val is_show: String
    )
}
