package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * 直播配置信息
 */
data class TRTCSDKConfig(
    @SerializedName("uid")
    val uid: Int,
    @SerializedName("tls_sign")
    val tlsSign: String,
    @SerializedName("stream_id")
    val streamId: String,
    @SerializedName("live_push_prefix")
    val livePushPrefix: String,
    @SerializedName("live_push_suffix")
    val livePushSuffix: String

): BaseResponseEntity()
