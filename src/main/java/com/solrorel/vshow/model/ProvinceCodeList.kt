/*
 * Maps a province_list response into Province records holding a numeric code, names in several
 * languages and a char value.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.io.Serializable

data class ProvinceCodeList(@SerializedName("province_list") val provinceList: List<Province>) : BaseResponseEntity() {

    /**
     * Serializable, so a Province can be passed whole; indicator and displayName have no
     * SerializedName key and are var, so they can be set after parsing.
     */
    data class Province (
        @SerializedName("code") val code: Int,
        @SerializedName("name") val name: String,
        @SerializedName("name_zh_hans") val nameZhHans: String,
        @SerializedName("name_zh_hant") val nameZhHant: String,
        @SerializedName("name_th") val nameTh: String,
        @SerializedName("name_vi") val nameVi: String,
        @SerializedName("name_ms") val nameMs: String,
        @SerializedName("name_id") val nameId: String,
        @SerializedName("char") val char: String,
        var indicator: String = "",
        var displayName: String = ""
    ) : Serializable
}
