/*
 * Parses a response whose data object holds a type, title, prize, unit and two tip strings; data
 * is nullable, so it may be absent.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.io.Serializable

data class FemalePrizeData(@SerializedName("data")
                           val data: Data?):BaseResponseEntity(){
    /**
     * Only this inner class implements Serializable, so it can go through Java serialization
     * without its wrapper.
     */
    data class Data (@SerializedName("type")
                     val type:String,
                       @SerializedName("title")
                       val title:String,
                       @SerializedName("prize")
                       val prize:String,
                       @SerializedName("unit")
                       val unit:String,
                       @SerializedName("tips1")
                       val tips1:String,
                       @SerializedName("tips2")
                       val tips2:String): Serializable
}
