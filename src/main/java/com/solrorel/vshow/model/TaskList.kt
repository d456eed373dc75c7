/*
 * Holds a Gson-mapped task-panel response: a top-level money text and chairman flag, plus the
 * task_panel array read into the data property as TaskData groups, each with its own ChildTask
 * entries. The SerializedName keys, not the Kotlin names, set the JSON format.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

data class TaskList(@SerializedName("money") val money: String,
                    @SerializedName("is_chairman") val isChairman: Boolean,
                    @SerializedName("task_panel") val data: ArrayList<TaskData>) : BaseResponseEntity() {

    /**
     * percent arrives as an Int, and percent_text carries the text shown for it.
     */
    data class TaskData(
            @SerializedName("title") val title: String,
            @SerializedName("intro") val intro: String,
            @SerializedName("money_text1") val money_text1: String,
            @SerializedName("money_text2") val money_text2: String,
            @SerializedName("percent") val percent: Int,
            @SerializedName("percent_text") val percent_text: String,
            @SerializedName("icon") val icon: String,
            @SerializedName("color") val color: String,
            @SerializedName("btn_color") val btn_color: String,
            @SerializedName("list") val list: List<ChildTask>) {


        /**
         * state is the only var in these models, so a ChildTask's state can be changed in place
         * after parsing while its other fields stay fixed.
         */
        data class ChildTask(@SerializedName("task_id") val task_id: String,
                             @SerializedName("title") val title: String,
                             @SerializedName("money_text") val money_text: String,
                             @SerializedName("button_text") val button_text: String,
                             @SerializedName("state") var state: String,
                             @SerializedName("total") val total: Int)

    }
}
