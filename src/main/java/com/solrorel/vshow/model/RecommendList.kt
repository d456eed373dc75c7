/*
 * Wraps a recommendation response; the JSON key "data" fills list with User entries.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

data class RecommendList(
    @SerializedName("data")
    val list: ArrayList<User>
) : BaseResponseEntity()
