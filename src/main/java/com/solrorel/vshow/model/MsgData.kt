package com.solrorel.vshow.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * The `data` of a chat message: what was sent, keyed by data_type (text, text_tips, system,
 * picture, audio, motion, gift, gift_text, open_vip, open_vip_card, video_chat_tips, custom), plus
 * the special notice fields. Gson fills it by reflection, so a key absent from the JSON stays null
 * and is left out again when the data is written back into a stored message.
 */
data class MsgData(
    @SerializedName("data_type") val data_type: String,
    @SerializedName("content") val content: String,
    @SerializedName("text") val text: String,
    @SerializedName("money") val money: String,
    /** Earnings of the receiver, read as coin_log.to.money. */
    @SerializedName("coin_log") val coin_log: JsonObject?,

    // picture
    @SerializedName("filename") val filename: String,
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,

    // audio
    @SerializedName("url") val url: String,
    @SerializedName("duration") val duration: Long,

    // motion
    @SerializedName("name") val name: String,
    @SerializedName("png") val png: String,
    @SerializedName("webp") val webp: String,

    // gift
    @SerializedName("id") val id: String,
    @SerializedName("number") val number: Int,
    @SerializedName("price") val price: String,
    @SerializedName("effect_pic") val effectPic: String,
    @SerializedName("effect_540p") val effect540p: String,
    @SerializedName("effect_1080p") val effect1080p: String,
    @SerializedName("loop_count") val loopCount: Int,
    @SerializedName("combo") val combo: Int,
    @SerializedName("combo_number") val comboNumber: Int,
    /** How long, in milliseconds, a combo row stays up after its latest gift. */
    @SerializedName("combo_ttl") val comboTTL: Long,
    @SerializedName("is_gift_text") val is_gift_text: Int,
    /** Local flag: the gift effect has been played. */
    @SerializedName("is_play") var isPlay: Boolean,

    // gift_text
    @SerializedName("gift_text") val gift_text: GiftText,

    // open_vip, open_vip_card
    @SerializedName("icon") val icon: String,
    @SerializedName("btn_text") val btn_text: String,
    @SerializedName("intro") val intro: String,
    @SerializedName("sender") val sender: Int,

    // video_chat_tips
    @SerializedName("direct") val direct: String,
    @SerializedName("desc") val desc: String,

    // custom
    @SerializedName("custom") val custom: JsonArray?,

    @SerializedName("chat_icon") val chat_icon: String,
    @SerializedName("chat_level") val chat_level: Int,

    @SerializedName("special_type") val special_type: String?,
    @SerializedName("special_params") val special_params: SpecialParams?,
    @SerializedName("special_data") val specialData: SpecialData?
) {
    /**
     * Same flag as [isPlay].
     */
    var play: Boolean
        get() = isPlay
        @JvmName("setPlayFlag")
        set(value) {
            isPlay = value
        }

    /**
     * The text of a text gift; status 1 once the receiver has claimed it, expired_at in seconds.
     */
    data class GiftText(
        @SerializedName("text") val text: String,
        @SerializedName("status") var status: Int,
        @SerializedName("tips") val tips: String,
        @SerializedName("expired_at") val expired_at: Long,
        @SerializedName("filename") val filename: String
    )

    /**
     * What the withdraw and prize notices show.
     */
    data class SpecialParams(
        @SerializedName("title") val title: String,
        @SerializedName("content") val content: String,
        @SerializedName("rmb") val rmb: String,
        @SerializedName("tips1") val tips1: String,
        @SerializedName("tips2") val tips2: String,
        @SerializedName("unit") val unit: String
    )

    /**
     * The message a msg_revoke notice takes back.
     */
    data class SpecialData(
        @SerializedName("msg_id") val msgId: String,
        @SerializedName("chat_text_id") val chat_text_id: String,
        @SerializedName("created_at_ms") val created_at_ms: Long
    )
}
