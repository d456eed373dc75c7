/*
 * Maps a user-profile JSON response onto User and its nested Photo, VipData, DetailData,
 * SettingData and SelfSettings records. Gson @SerializedName keys link each field to its wire key,
 * so Kotlin names may differ from the JSON. Every nested type is Serializable, so the whole object
 * graph, including the ArrayList fields, can go through Java serialization. Photo replaces
 * data-class equality with identity by id, so lists of photos match and deduplicate by id alone.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.io.Serializable
import java.util.ArrayList

/**
 * When parsing, either the "id" key or the alternate "uid" key fills uid, and Gson writes it back
 * as "id". Gson does not run Kotlin default arguments, so the "CN" country default applies only
 * when Kotlin code calls the constructor. selfSettings and countryName sit outside the
 * constructor. So equals, hashCode, toString and copy ignore them, and copy resets both to null.
 */
data class User(
    @SerializedName(value = "id", alternate = ["uid"]) val uid: Int,
    @SerializedName("token") val token: String,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("origin_nickname") val originNickname: String,
    @SerializedName("avatar") val avatar: String,
    @SerializedName("gender") val gender: Int,
    @SerializedName("age") val age: Int,
    @SerializedName("anchor_level") val anchorLevel: Int,
    @SerializedName("birthday") val birthday: String,
    @SerializedName("country") val country: String = "CN",
    @SerializedName("coins") val coins: String,
    @SerializedName("sign") val sign: String,
    @SerializedName("distance_text") val distance_text: String,
    @SerializedName("is_online") val is_online: Int,
    @SerializedName("union_id") val union_id: Int,
    @SerializedName("photo_list") var photoList: ArrayList<Photo>,
    @SerializedName("dynamic_photo_list") var dynamicPhotoList: ArrayList<Photo>,//动态
    @SerializedName("dynamic_count") var dynamicCount: Int,//动态
    @SerializedName("dynamic_join_count") var dynamicJoinCount: Int,//动态
    @SerializedName("visitor_count") var visitorCount: Int,
    @SerializedName("interactive_count") var interactiveCount: Int,
    @SerializedName("date_image_list") var dateImageList: ArrayList<String>,//约会
    @SerializedName("date_publish_count") var datePublishCount: Int,//约会
    @SerializedName("date_join_count") var dateJoinCount: Int,//约会
    @SerializedName("date_apply_count") var dateApplyCount: Int,//约会
    @SerializedName("fav_count") var favCount: Int,
    @SerializedName("follow_count") var followCount: Int,
    @SerializedName("photo_count") var albumCount: Int,
    @SerializedName("is_fav") var isFav: Int,
    @SerializedName("is_follow") var isFollow: Int,
    @SerializedName("state") var state: Int,
    @SerializedName("is_black") var isBlack: Int,
    @SerializedName("is_dating") val isDating: Int,
    @SerializedName("is_first_chat") val isFirstChat: Int,
    @SerializedName("is_chairman") val isChairman: Boolean,
    @SerializedName("chat_icon") val chat_icon: String,
    @SerializedName("chat_level") val chat_level: Int,
    @SerializedName("chat_love_rate") val chat_love_rate: Int,
    @SerializedName("vip_data") var vip_data: VipData,
    @SerializedName("detail_data") var detailData: DetailData,
    @SerializedName("user_setting") var userSetting: SettingData
) : BaseResponseEntity(), Serializable {

    /**
     * Settings the homepage's chat button reads: with image 2 a woman's chat opens directly.
     */
    @SerializedName("self_settings")
    val selfSettings: SelfSettings? = null

    /**
     * The country's display name; the homepage's chat button opens the chat directly for women
     * in China.
     */
    @SerializedName("country_name")
    val countryName: String? = null

    data class SelfSettings(
        @SerializedName("image") val image: Int
    ) : Serializable

    // All three fields are nullable, so callers must handle a missing location, location name or
    // photo-privacy value.
    data class SettingData(
        @SerializedName("location") val location: String?,
        @SerializedName("location_name") val locationName: String?,
        @SerializedName("photo_private") val photoPrivate: String?
    ) : Serializable

    data class DetailData(
        @SerializedName("province") val province: String,
        @SerializedName("city") val city: String,
        @SerializedName("job") val job: String,
        @SerializedName("constellation") val constellation: String,
        @SerializedName("height") val height: String,
        @SerializedName("weight") val weight: String,
        @SerializedName("love") val love: String,
        @SerializedName("mate_require") val mate_require: String
    ) : Serializable

    // Every field is a non-null String, including level, end_time and end_at, so callers must
    // parse any number or date themselves.
    data class VipData(
        @SerializedName("avatar") val avatar: String,
        @SerializedName("nickname") val nickname: String,
        @SerializedName("name") val name: String,
        @SerializedName("icon") val icon: String,
        @SerializedName("level") val level: String,
        @SerializedName("end_time") val end_time: String,
        @SerializedName("end_at") val end_at: String,
        @SerializedName("badge") val badge: String
    ) : Serializable

    // Counts and the price arrive as Strings, while like and online are Int flags. Equality and
    // hashing below use only id.
    data class Photo(
        @SerializedName("id") val id: String,
        @SerializedName("sort") val sort: String,
        @SerializedName("filename") var filename: String,
        @SerializedName("time") var time: String,//视频时长
        @SerializedName("public_at") var public_at: String,//发布时间
        @SerializedName("cover") var cover: String,//视频封面
        @SerializedName("dislike_count") var dislike_count: String,//视频点踩数
        @SerializedName("like") var like: Int,//自己是否点赞
        @SerializedName("like_count") var like_count: String,//视频点赞数
        @SerializedName("online") var online: Int,
        @SerializedName("pay") var pay: String,//视频价格
        @SerializedName("type") var type: String
    ) : Serializable {
        /**
         * Builds a photo from a single URL, used as both filename and cover, with like_count "0"
         * and every other String empty. Since id is "", any two photos made this way are equal and
         * share one hash, so a set keeps only one of them.
         */
        constructor(cover: String) : this("", "",cover, "", "",cover,"",0,"0",0,"","")

        // Hash comes from the id that equals() compares, so equal photos hash alike.
        override fun hashCode(): Int {
            return id.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // A null other has a null javaClass and fails this check, so equals(null) returns
            // false.
            if (javaClass != other?.javaClass) return false
            other as Photo
            // Only id decides equality: two photos with id "7" but different filename or
            // like_count are equal.
            return this.id == other.id
        }
    }

}
