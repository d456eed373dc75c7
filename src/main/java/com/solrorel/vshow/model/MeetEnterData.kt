/*
 * Maps the index_dating reply into nested classes: Data holds the title, intro, next_time and a
 * list of UserData entries, each carrying a cover image, a play URL and a uid.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

data class MeetEnterData(@SerializedName("index_dating")val index_dating: Data) : BaseResponseEntity(){
    data class Data(@SerializedName("next_time") val next_time: Int,
                    @SerializedName("list")val list: ArrayList<UserData>,
                    @SerializedName("title")val title: String,
                    @SerializedName("intro")val intro: String){

        /**
         * Unlike LoginModel, uid is a String here.
         */
        data class UserData(@SerializedName("room_enter_cover")val room_enter_cover: String,
                            @SerializedName("home_play_url")val home_play_url: String,
                            @SerializedName("uid")val uid: String)

    }


}
