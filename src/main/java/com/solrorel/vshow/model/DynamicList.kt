/*
 * Gson maps a response holding a list of Dynamic entries and four counters that sit beside that
 * list in the same JSON object.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * The four counts are separate JSON fields rather than values taken from dynamic_list's size.
 */
data class DynamicList(
    @SerializedName("dynamic_list")
    val dynamic_list: ArrayList<Dynamic>,
    @SerializedName("dynamic_count")
    val dynamic_count: Int,
    @SerializedName("dynamic_join_count")
    val dynamic_join_count: Int,
    @SerializedName("date_publish_count")
    val date_publish_count: Int,
    @SerializedName("date_join_count")
    val date_join_count: Int
) : BaseResponseEntity()
