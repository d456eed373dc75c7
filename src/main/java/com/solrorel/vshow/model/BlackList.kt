/*
 * Gson fills this response with the "black_list" JSON array mapped to User objects.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class BlackList(
    @SerializedName("black_list") val blackList: List<User>
) : BaseResponseEntity() {
}
