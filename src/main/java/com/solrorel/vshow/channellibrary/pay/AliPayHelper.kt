package com.solrorel.vshow.channellibrary.pay

import android.app.Activity

object AliPayHelper {

    // 支付结果
    const val ERROR_CODE_ERROR = -1           // 支付失败
    const val ERROR_CODE_SUCCESS = 0          // 支付成功
    const val ERROR_CODE_USER_CANCEL = -2     // 用户主动取消
    const val ERROR_CODE_VERSION_ERR = -7     // 支付宝客户端版本不支持

    // This build has no Alipay support, so every request reports a version error
    fun pay(activity: Activity, orderInfo: String, callback: (Int?) -> Unit) {
        callback(ERROR_CODE_VERSION_ERR)
    }
}
