/*
 * Holds the login reply that Gson builds from JSON, tying each property to its snake_case key
 * through @SerializedName and extending BaseResponseEntity so it fits where that type is expected.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * The is_new and need_perfect_info flags come as Int, not Boolean; uid is also an Int here.
 */
data class LoginModel(@SerializedName("avatar") val avatar: String,
                      @SerializedName("birthday") val birthday: String,
                      @SerializedName("country") val country: String,
                      @SerializedName("domain") val domain: String,
                      @SerializedName("file_domain") val fileDomain: String,
                      @SerializedName("gender") val gender: Int,
                      @SerializedName("is_new") val isNew: Int,
                      @SerializedName("new_coins") val newCoins: Int,
                      @SerializedName("need_perfect_info") val needPrefectInfo: Int,
                      @SerializedName("nickname") val nickname: String,
                      @SerializedName("token") val token: String,
                      @SerializedName("uid") val uid: Int) : BaseResponseEntity()
