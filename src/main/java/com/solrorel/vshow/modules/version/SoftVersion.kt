/*
 * Holds the update response that Gson fills from JSON: the nested class carries the APK URL,
 * release notes, name, latest version code and minimum supported code. Both classes are
 * Serializable, so the activity can receive them as an intent extra.
 */
package com.solrorel.vshow.modules.version

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.io.Serializable

data class SoftVersion(

    @SerializedName("soft_version")
    val softVersion: SoftVersionX
): BaseResponseEntity(), Serializable {
    data class SoftVersionX(
        @SerializedName("filename")
        val filename: String,
        @SerializedName("intro")
        val intro: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("number")
        val number: Int,
        @SerializedName("support_number")
        val supportNumber: Int
    ): Serializable
}
