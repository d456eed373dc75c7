/*
 * Decodes the "square_card" object into a title, an intro and a list of user entries, each holding
 * an avatar and a uid kept as a String.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class SquareData(
    @SerializedName("square_card")
    val square_card: Data
):BaseResponseEntity(){
    data class Data(
        @SerializedName("title")
        val title: String,
        @SerializedName("intro")
        val intro: String,
        @SerializedName("list")
        val list: ArrayList<UserData>
    ){
        data class UserData(
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("uid")
            val uid: String
        )
    }
}
