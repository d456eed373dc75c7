/*
 * Maps a reply whose payload sits under the love_story_intro key into the nested Data class,
 * extending BaseResponseEntity.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class LoveStoryIntro(
    @SerializedName("love_story_intro")
    val loveStoryIntro: Data
) : BaseResponseEntity() {

    /**
     * view_count arrives as a String, not a number.
     */
    data class Data(
        @SerializedName("title")
        val title: String,
        @SerializedName("content")
        val content: String,
        @SerializedName("bg")
        val bg: String,
        @SerializedName("view_count")
        val viewCount: String
    )

}
