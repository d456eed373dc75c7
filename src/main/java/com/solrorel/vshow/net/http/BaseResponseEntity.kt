/*
 * Shared response base. status, err_code and err_msg are mapped from JSON keys. requestErrorCode
 * and value carry client-side request outcome and raw body.
 */
package com.solrorel.vshow.net.http

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class BaseResponseEntity {

    /**
     * Callers such as checkUpdate stop on anything other than NO_ERROR.
     */
    @Expose
    var requestErrorCode = ErrorCode.NO_ERROR

    @Expose
    var value = "{}"

    @SerializedName("status")
    val status = ""

    @SerializedName("err_code")
    val errCode = ""

    @SerializedName("err_msg")
    val errMsg = ""

    override fun toString(): String {
        return "BaseResponseEntity(requestErrorCode=$requestErrorCode, value='$value', status='$status', errCode='$errCode', errMsg='$errMsg')"
    }


}
