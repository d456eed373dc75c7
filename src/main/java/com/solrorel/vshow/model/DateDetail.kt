package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 *  @Description 帖子详情
 */
data class DateDetail(
    @SerializedName("data")
    val data: Dynamic
) : BaseResponseEntity()
