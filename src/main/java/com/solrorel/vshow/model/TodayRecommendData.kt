/*
 * Wraps a Gson-read response whose data object holds a list of recommended users, each given as
 * nickname, avatar and uid strings, beneath BaseResponseEntity.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

data class TodayRecommendData(@SerializedName("data") val data: Data) : BaseResponseEntity() {

    data class Data(@SerializedName("list") val list: ArrayList<TodayRecommendUser>) {

        data class TodayRecommendUser(@SerializedName("nickname") val nickname: String,
                                      @SerializedName("avatar") val avatar: String,
                                      @SerializedName("uid") val uid: String)
    }
}
