package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

/**
 * 广场上的直播和在线主播
 */
data class SquareUserList(
    @SerializedName("all_user_list")
    val data: ArrayList<NewUserList.UserInfo>

) : BaseResponseEntity()
