package com.solrorel.vshow.beautylibrary

import com.google.gson.annotations.SerializedName

/**
 * The beauty panel's tabs, read from the asset beauty.json (and the extra modules).
 */
data class WTBeautyBean(
    @SerializedName("beauty")
    var beauty: MutableList<Beauty> = arrayListOf(),
) {

    /**
     * One tab: its type ("Face", "Filter" or "Sticker"), whether it has a strength slider
     * (adjustment != 0), whether it is an extra module (extra != 0, files under the module path
     * instead of the assets), its labels and items.
     */
    data class Beauty(
        @SerializedName("name")
        var name: String = "",
        @SerializedName("type")
        var type: String = "",
        @SerializedName("extra")
        var extra: Int = 0,
        @SerializedName("adjustment")
        var adjustment: Int = 0,
        @SerializedName("label")
        var label: String = "",
        @SerializedName("label_zh_hans")
        var labelZhHans: String = "",
        @SerializedName("label_zh_hant")
        var labelZhHant: String = "",
        @SerializedName("label_ms")
        var labelMs: String = "",
        @SerializedName("label_th")
        var labelTh: String = "",
        @SerializedName("label_vi")
        var labelVi: String = "",
        @SerializedName("label_id")
        var labelId: String = "",
        @SerializedName("components")
        var components: MutableList<Component> = arrayListOf(),
    ) {

        /**
         * One item of a tab: its name (a face type, filter or sticker name), icons, labels, and
         * for the style tab the style it applies.
         */
        data class Component(
            @SerializedName("name")
            var name: String = "",
            @SerializedName("icon")
            var icon: String = "",
            @SerializedName("icon_hover")
            var iconHover: String = "",
            @SerializedName("label")
            var label: String = "",
            @SerializedName("label_zh_hans")
            var labelZhHans: String = "",
            @SerializedName("label_zh_hant")
            var labelZhHant: String = "",
            @SerializedName("label_ms")
            var labelMs: String = "",
            @SerializedName("label_th")
            var labelTh: String = "",
            @SerializedName("label_vi")
            var labelVi: String = "",
            @SerializedName("label_id")
            var labelId: String = "",
            @SerializedName("style")
            var style: WTBeautyConfig.Style? = null,
        )
    }
}
