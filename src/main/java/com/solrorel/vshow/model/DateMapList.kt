/*
 * Parses a response whose data object carries three lists of key/name pairs for time, gender and
 * date type.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class DateMapList(@SerializedName("data") val data: MapData) : BaseResponseEntity() {
    data class MapData(@SerializedName("time_map") val time_map: ArrayList<MapValue>,
                       @SerializedName("gender_map") val gender_map: ArrayList<MapValue>,
                       @SerializedName("date_type_map") val date_type_map: ArrayList<MapValue>) {
        data class MapValue(
            @SerializedName("key") val key: String,
            @SerializedName(value = "value", alternate = ["name"])
            val name: String
        )
    }
}
