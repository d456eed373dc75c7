/*
 * Holds the country calling-code list that Gson fills from the "country_code_list" JSON key. Each
 * CountryCode is Serializable, so an entry can be passed wherever Java serialization is required.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 *  @Description 国家区号列表
 */
data class CountryCodeList(
    @SerializedName("country_code_list")
    val countryCodeList: List<CountryCode>
) {

    /**
     * One entry holds a short name, a numeric code, names in several locales and pinyin. Unlike
     * the read-only JSON fields, indicator and displayName are mutable and default to empty.
     */
    data class CountryCode(
        @SerializedName("short")
        val shortName: String,
        @SerializedName("code")
        val code: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("name_zh_hans")
        val nameZhHans: String,
        @SerializedName("name_zh_hant")
        val nameZhHant: String,
        @SerializedName("name_th")
        val nameTh: String,
        @SerializedName("name_vi")
        val nameVi: String,
        @SerializedName("name_ms")
        val nameMs: String,
        @SerializedName("name_id")
        val nameId: String,
        @SerializedName("pinyin")
        val pinyin: String,
        var indicator: String = "",
        var displayName: String = ""
    ) : Serializable
}
