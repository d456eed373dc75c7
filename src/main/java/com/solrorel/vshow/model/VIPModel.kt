/*
 * Models a VIP purchase response as nested data classes mapped from JSON with Gson. The top-level
 * list holds one entry per VIP type, and each entry bundles that type's membership details, its
 * purchasable products and its privilege list. Each property reads the JSON key named in its
 * SerializedName annotation, so a Kotlin name can differ from its wire key, as productList does
 * with "list". Extending BaseResponseEntity lets this model be used wherever that base type is
 * expected.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

import java.util.ArrayList

data class VIPModel(
    @SerializedName(value = "vip_buy_data")
    val vip_buy_data: ArrayList<VIPTypeData>
) : BaseResponseEntity() {

    /**
     * One VIP type. The selected flag is an Int, not a Boolean, and the details object is read
     * from the key "vip_dta" exactly as spelled.
     */
    data class VIPTypeData(
        @SerializedName(value = "title")
        val title: String,
        @SerializedName(value = "open_text")
        val open_text: String,
        @SerializedName(value = "open_price")
        val open_price: String,
        @SerializedName(value = "selected")
        val selected: Int,
        @SerializedName(value = "sub_title")
        val sub_title: String,
        @SerializedName(value = "vip_dta")
        val vip_dta: VipData,
        @SerializedName(value = "list")
        val productList: ArrayList<ProductData>,
        @SerializedName(value = "privilege")
        val privilegeList: ArrayList<PrivilegeData>
    ) {
        /**
         * One purchasable product. Prices and discount are kept as Strings, so any arithmetic must
         * parse them first, and is_hot is an Int flag.
         */
        data class ProductData(
            @SerializedName(value = "goods_id")
            val goods_id: String,
            @SerializedName(value = "name")
            val name: String,
            @SerializedName(value = "price")
            val price: String,
            @SerializedName(value = "or_price")
            val or_price: String,
            @SerializedName(value = "cu_symbol")
            val cu_symbol: String,
            @SerializedName(value = "discount")
            val discount: String,
            @SerializedName(value = "is_hot")
            val is_hot: Int
        )

        /**
         * The two expiry values, end_time and end_at, come from separate keys and are both kept as
         * Strings.
         */
        data class VipData(
            @SerializedName(value = "avatar")
            val avatar: String,
            @SerializedName(value = "nickname")
            val nickname: String,
            @SerializedName(value = "name")
            val name: String,
            @SerializedName(value = "icon")
            val icon: String,
            @SerializedName(value = "level")
            val level: String,
            @SerializedName(value = "end_time")
            val end_time: String,
            @SerializedName(value = "end_at")
            val end_at: String
        )

        /**
         * A single privilege, with have as an Int flag, not a Boolean.
         */
        data class PrivilegeData(
            @SerializedName(value = "icon")
            val icon: String,
            @SerializedName(value = "name")
            val name: String,
            @SerializedName(value = "intro")
            val intro: String,
            @SerializedName(value = "sub_intro")
            val sub_intro: String,
            @SerializedName(value = "have")
            val have: Int
        )
    }
}
