/*
 * Wraps a single Dynamic object parsed from the response's data key.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class DynamicDetail(@SerializedName("data") val data: Dynamic) : BaseResponseEntity()
