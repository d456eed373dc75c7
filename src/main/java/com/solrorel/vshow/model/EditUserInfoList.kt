/*
 * Holds the parsed server response that lists profile options. It groups the job, expectation and
 * emotional attitude strings under one info_list object.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

data class EditUserInfoList(@SerializedName("info_list")
                            val infoList: InfoData) : BaseResponseEntity(){
    /**
     * Each list keeps the order of its JSON array, and each property takes its value from the JSON
     * key named beside it.
     */
    data class InfoData (@SerializedName("job")
                         val job: ArrayList<String>,
                         @SerializedName("expectation")
                         val expectation: ArrayList<String>,
                         @SerializedName("emotional_attitude")
                         val emotional_attitude: ArrayList<String>)
}
