/*
 * Gson fills money, staff_uid, the is_chairman flag (exposed as isChairman) and the nested
 * withdraw info from the response, with BaseResponseEntity as the base.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 *@class: IntegralModel
 *@description: 积分sheet
 */
data class IntegralModel(
        @SerializedName("money")val money: String,
        @SerializedName("staff_uid")val staff_uid: String,
        @SerializedName("is_chairman")val isChairman: Boolean,
        @SerializedName("withdraw_info")val withdraw_info: IntegralModel.WithdrawInfo
):BaseResponseEntity() {
    /**
     * state is read as a JSON number, while info stays text.
     */
    data class WithdrawInfo(
            @SerializedName("info")val info: String,
            @SerializedName("state")val state: Int
    )
}
