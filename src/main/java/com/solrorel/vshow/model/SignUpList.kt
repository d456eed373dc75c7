/*
 * Maps a JSON response whose "data" array holds sign-up records; Gson fills each SignUp, with its
 * nested file Data and user_info User, by the @SerializedName keys rather than property names.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class SignUpList(
    @SerializedName("data")
    val data: ArrayList<SignUp>
) : BaseResponseEntity() {
    /**
     * One record: Kotlin types every field as non-null, but Gson sets fields by reflection, so a
     * key missing from the JSON leaves null here.
     */
    data class SignUp(
        @SerializedName("id")
        val id: String,
        @SerializedName("photos")
        val photos: String,
        @SerializedName("created_time")
        val created_time: String,
        @SerializedName("data_type")
        val data_type: String,
        @SerializedName("data_type_id")
        val data_type_id: String,
        @SerializedName("content")
        val content: String,
        @SerializedName("oper_type")
        val oper_type: String,
        @SerializedName("read_at")
        val read_at: String,

        @SerializedName("data")
        val data: Data,

        @SerializedName("user_info")
        val user_info: User
    ) : BaseResponseEntity() {
        data class Data(
            @SerializedName("type")
            val type: String,

            @SerializedName("file")
            val file: String
        )
    }
}
