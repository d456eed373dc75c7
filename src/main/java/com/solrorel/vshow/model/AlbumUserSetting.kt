/*
 * Gson reads the user_setting object of a response into Data, keeping photo_private as a raw
 * string.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class AlbumUserSetting(
        @SerializedName("user_setting")
        val data: Data
) : BaseResponseEntity() {

    data class Data(
            @SerializedName("photo_private")
            val photo_private: String
    )
}
