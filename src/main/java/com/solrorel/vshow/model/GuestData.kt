/*
 * Parses a guest login response, with the account fields nested under the JSON key data.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * @Description: 游客登录信息
 */
data class GuestData(
    @SerializedName("data")
    val `data`: Data
) : BaseResponseEntity() {
    /**
     * Keeps uid, token, tlsUid and tlsSign as separate fields. Because tlsUid and openGuest are
     * Ints, Gson throws if the server sends non-numeric strings for them.
     */
    data class Data(
        @SerializedName("uid")
        val uid: Int,
        @SerializedName("tls_uid")
        val tlsUid: Int,
        @SerializedName("open_guest")
        val openGuest: Int,
        @SerializedName("tls_sign")
        val tlsSign: String,
        @SerializedName("token")
        val token: String,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("avatar")
        val avatar: String,
    )
}
