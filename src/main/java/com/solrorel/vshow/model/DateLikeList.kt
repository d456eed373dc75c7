/*
 * Parses a response whose "data" object wraps "like_list", a list of users, on top of the shared
 * BaseResponseEntity type.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

/**
 *  @Description 帖子点赞列表
 */
data class DateLikeList(
    @SerializedName("data")
    val data: Likes
) : BaseResponseEntity() {

    data class Likes(
        @SerializedName("like_list")
        val likeList: ArrayList<User>
    )
}
