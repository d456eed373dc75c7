package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

/**
 *  @Description 帖子列表
 */
data class DateList(
    @SerializedName("data")
    val data: ArrayList<Dynamic>
) : BaseResponseEntity()
