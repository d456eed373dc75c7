/*
 * Gson maps a JSON object's action and title, plus a nested params object, into these classes;
 * params carries only a string id.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName

/**
 *  @Description 自定义字段的数据结构
 */
data class CustomData(
    @SerializedName("action")
    val action: String,
    @SerializedName("params")
    val params: Param,
    @SerializedName("title")
    val title: String
) {
    data class Param(
        @SerializedName("id")
        val id: String
    )
}
