package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

/**
 * Album photos. `photo/create` answers the photos it just added in "data"; a paged
 * `user/info[photo_list]` answers a page of the album in "photo_list". Gson leaves a key that is
 * absent as null despite the non-null types.
 */
data class AlbumList(
    @SerializedName("data")
    val albumList: ArrayList<User.Photo>,
    @SerializedName("photo_list")
    val photo_list: ArrayList<User.Photo>
) : BaseResponseEntity()
