/*
 * Maps a search-history response whose data object wraps the entries as a mutable ArrayList of
 * strings.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

class SearchHistory(
    @SerializedName("data")
    val `data`: Data
) : BaseResponseEntity() {
    data class Data(
        @SerializedName("list")
        val list: ArrayList<String>
    )
}
