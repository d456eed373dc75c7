/*
 * Gson model for one city: an integer code, a default name, several per-language name variants and
 * a char string. It is also Serializable, so whole instances can go through Java serialization.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.io.Serializable

data class City(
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
) : BaseResponseEntity(), Serializable
