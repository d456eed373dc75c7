package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * Result of comment/create: "data" is the created comment.
 */
data class AddComment(
    @SerializedName("data")
    val data: Dynamic.Comment
) : BaseResponseEntity()
