/*
 * Describes one post record and the comment, like, video and topic records nested in it, as Gson
 * maps them from JSON. Each property's JSON key comes from its @SerializedName string, so a Kotlin
 * property can be renamed (as addressName and likeList are) as long as that string still matches
 * the payload. Dynamic holds lists of the nested types, and Comment holds further Comment replies
 * in child_list. Properties declared var, such as like counts, like lists and the fold and
 * translate flags, can be changed on the parsed object.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * equals and hashCode are generated from every constructor property, including the var ones, so
 * changing like_count or likeList on an instance kept in a HashSet or used as a map key changes
 * its hash. Counts, times and coordinates are Strings and must be parsed before any arithmetic,
 * while width, height, rotation and audio_duration are Ints. audio_url is the only nullable
 * property, so code that reads it must handle null.
 */
data class Dynamic(
    @SerializedName("id")
    val id: String,
    @SerializedName("photos")
    val photos: String,

    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int,
    @SerializedName("rotation")
    val rotation: Int,

    @SerializedName("content")
    val content: String,
    @SerializedName("is_unfold")
    var is_unfold: Boolean,
    @SerializedName("time")
    val time: String,
    @SerializedName("like_count")
    var like_count: String,
    @SerializedName("comment_count")
    var comment_count: String,
    @SerializedName("comment_permission")
    var comment_permission: String,
    @SerializedName("comment_list")
    val comment_list: java.util.ArrayList<Comment>,
    @SerializedName("created_at_text")
    val created_at_text: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("data_type")
    val data_type: String,
    @SerializedName("created_by_user")
    val created_by_user: User,
    @SerializedName("created_by")
    val created_by: String,
    @SerializedName("province")
    val province: String,
    @SerializedName("city")
    val city: String,
    @SerializedName("address")
    val address: String,
    @SerializedName("addr_name")
    val addressName: String,
    @SerializedName("longitude")
    val longitude: String,
    @SerializedName("latitude")
    val latitude: String,
    @SerializedName("text")
    val text: String,
    @SerializedName("expect_tags")
    val expect_tags: String,
    @SerializedName("expect_num")
    val expect_num: String,
    @SerializedName("apply_state")
    val apply_state: String,
    @SerializedName("apply_count")
    val apply_count: String,
    @SerializedName("check_at")
    val check_at: String,
    @SerializedName("created_time")
    val created_time: String,
    @SerializedName("date_state")
    var date_state: String,
    @SerializedName("date_time")
    val date_time: String,
    @SerializedName("like_at")
    var like_at: String,
    @SerializedName("apply_at")
    val apply_at: String,
    @SerializedName("type_name")
    val type_name: String,
    @SerializedName("like_list_short")
    var like_list_short: java.util.ArrayList<LikeUser>,
    @SerializedName("like_list")
    var likeList: java.util.ArrayList<LikeUser>,

    @SerializedName("photo_list")
    val photo_list: java.util.ArrayList<String>,

    @SerializedName("video_list")
    val video_list: java.util.ArrayList<Video>,

    @SerializedName("topic_list")
    val topic_list: java.util.ArrayList<Topic>,
    @SerializedName("is_translate")
    var is_translate: Boolean,
    @SerializedName("is_comment")
    var is_comment: String,
    @SerializedName("view_count")
    var view_count: String,
    @SerializedName("checked_at")
    var checked_at: String,
    @SerializedName("audio_url")
    var audio_url: String?,
    @SerializedName("audio_duration")
    var audio_duration: Int




): BaseResponseEntity() {
    // Replies are Comments of the same type in child_list, so walking a whole thread means
    // recursing through child_list at every level. A comment carries plain id strings (created_by,
    // to_uid) alongside full User objects (created_by_user, to_user).
    data class Comment(
        @SerializedName("id")
        val id: String,
        @SerializedName("to_uid")
        val to_uid: String,
        @SerializedName("content")
        val content: String,
        @SerializedName("created_at")
        val created_at: String,
        @SerializedName("time")
        val time: String,
        @SerializedName("created_at_text")
        val created_at_text:String,
        @SerializedName("created_by")
        val created_by: String,
        @SerializedName("public_at")
        val public_at:String,
        @SerializedName("created_by_user")
        val created_by_user: User,
        @SerializedName("to_user")
        val to_user: User,

        @SerializedName("child_list")
        var child_list: java.util.ArrayList<Comment>,

        @SerializedName("is_translate")
        var is_translate: Boolean

        )



    // Holds only uid and avatar, and Dynamic uses it for both like_list_short and like_list.
    data class LikeUser(
        @SerializedName("uid")
        val uid: String,
        @SerializedName("avatar")
        val avatar: String,

    )


    // Entry of video_list whose three fields, including length, are Strings.
    data class Video(
        @SerializedName("url")
        val url: String,
        @SerializedName("cover")
        val cover: String,
        @SerializedName("length")
        val length: String,

        )


    // Entry of topic_list, with four non-null String fields.
    data class Topic(
        @SerializedName("topic_id")
        val topic_id: String,
        @SerializedName("topic_name")
        val topic_name: String,
        @SerializedName("desc")
        val desc: String,
        @SerializedName("background")
        val background: String
    )
}
