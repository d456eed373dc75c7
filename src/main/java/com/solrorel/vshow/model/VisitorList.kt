/*
 * Models a visitor-list response mapped from JSON with Gson: the viewing users, a visitor count
 * and a VIP flag stored as an Int.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

/**
 * visitorCount comes from its own key, not from the size of viewList.
 */
data class VisitorList(
    @SerializedName(value = "view_list")
    val viewList: ArrayList<User>,
    @SerializedName(value = "visitor_count")
    val visitorCount: Int,
    @SerializedName(value = "is_vip")
    val isVip: Int
) : BaseResponseEntity()
