/*
 * Parses the fav_list users and fav_count, which is read from its own JSON field rather than from
 * the list size.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

data class FavList(@SerializedName("fav_list") val favList:ArrayList<User>,
                        @SerializedName("fav_count") val fav_count:Int) : BaseResponseEntity()
