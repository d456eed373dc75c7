/*
 * Gson decodes this response into Int fields and country strings, with flag-like fields kept as
 * Int rather than Boolean.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * Every field is non-null in Kotlin, but Gson sets fields by reflection, so a key missing from the
 * JSON can still leave a null String or a zero Int.
 */
data class ChatIn(
    @SerializedName("coins_shortage")
    val coinsShortage: Int,
    @SerializedName("country")
    val country: String,
    @SerializedName("is_hd")
    val isHd: Int,
    @SerializedName("is_tran_sound")
    val isTranSound: Int,
    @SerializedName("length")
    val length: Int,
    @SerializedName("magisk_open")
    val magiskOpen: Int,
    @SerializedName("pay_uid")
    val payUid: Int,
    @SerializedName("to_country")
    val toCountry: String,
    @SerializedName("to_offline")
    val toOffline: Int,
    @SerializedName("stop_timing")
    val stopTiming: Int,
    @SerializedName("is_first_video")
    val isFirstVideo: Int
) : BaseResponseEntity()
