/*
 * Gson model for a response that adds one nested data object to BaseResponseEntity, holding
 * several string fields and one integer, selectedPrivilege.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class CheckService(
    @SerializedName("data") val data: Data
):BaseResponseEntity() {
    /**
     * Each field is filled from the snake_case JSON key named in its SerializedName annotation,
     * not from its Kotlin name.
     */
    data class Data(
            @SerializedName("button_text") val buttonText: String,
            @SerializedName("intro") val intro: String,
            @SerializedName("type") val type: String,
            @SerializedName("unlock_text") val unlockText: String,
        @SerializedName("open_vip_button") val openVipButton: String,
            @SerializedName("selected_privilege") val selectedPrivilege: Int
    )
}
