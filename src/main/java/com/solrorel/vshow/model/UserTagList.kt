/*
 * Gson model of a tag response: a flat tag_list, plus tag_system_data, which groups TagData lists
 * under a category string.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

data class UserTagList(
    @SerializedName("tag_list")
    val tag_list: ArrayList<TagData>,
    @SerializedName("tag_system_data")
    val tag_system_data: ArrayList<AllTagList>
):BaseResponseEntity(){
    /**
     * Each tag carries its own category string, so flat entries can be matched against the grouped
     * lists.
     */
    data class TagData(
        @SerializedName("id")
        val id: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("category")
        val category: String
    )

    data class AllTagList(
        @SerializedName("category")
        val category: String,
        @SerializedName("list")
        val list: ArrayList<TagData>
    )
}
