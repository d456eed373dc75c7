/*
 * Describes a gift-list response. Gson reads the gift_list JSON array into Gift entries. Each
 * entry also acts as an IGift whose type is always the fixed string gift.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.modules.gift.IGift
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * Extends BaseResponseEntity, so whatever that base class declares is read from the same JSON
 * object as gift_list.
 */
data class GiftList(
    @SerializedName("gift_list")
    val giftList: List<Gift>
) : BaseResponseEntity() {
    /**
     * Gson fills each field by its JSON key. Price, rate and several other values stay strings,
     * and sendNumber keeps the array order. A key missing from the JSON leaves its field null
     * despite the non-null type.
     */
    data class Gift(
        @SerializedName("active")
        val active: String,
        @SerializedName("combo")
        val combo: Int,
        @SerializedName("fans")
        val fans: Int,
        @SerializedName("filename")
        val filename: String,
        @SerializedName("icon")
        val icon: String,
        @SerializedName("id")
        val id: String,
        @SerializedName("intro")
        val intro: String,
        @SerializedName("luck")
        val luck: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("pack")
        val pack: String,
        @SerializedName("price")
        val price: String,
        @SerializedName("rate")
        val rate: String,
        @SerializedName("send_number")
        val sendNumber: List<Int>,
        @SerializedName("star")
        val star: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("ward")
        val ward: Int,
        @SerializedName("tips")
        val tips: ArrayList<String>,
        @SerializedName("receive_number")
        val receive_number: Int,
    ) : IGift{
        /**
         * Returns the same literal for every instance, regardless of the type field read from
         * JSON.
         */
        override fun  getGiftType(): String {
           return "gift";
        }
    }
}
