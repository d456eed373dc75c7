/*
 * Holds a Gson-parsed response listing party types under the top-level "date_type_list" key, each
 * entry carrying a name, a key and two icon strings.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.io.Serializable

/**
 * Unlike the sibling models, the list sits at the top level rather than under "data", and it is
 * nullable, so callers must handle a missing or null key.
 */
data class PartyTypeList(
        @SerializedName("date_type_list")val dateTypeList: List<PartyType>?
) : BaseResponseEntity() {
    data class PartyType(
            @SerializedName("name")val name: String,
            @SerializedName("key")val key: String,
            @SerializedName("icon")val icon: String,
            @SerializedName("icon2")val icon2: String
    )  : Serializable
}
