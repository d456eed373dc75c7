/*
 * Gson maps a response's "avatar_list" JSON array into a list of User.Photo entries.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

data class AvatarList(
    @SerializedName("avatar_list")
    val avatarList: ArrayList<User.Photo>
) : BaseResponseEntity()
