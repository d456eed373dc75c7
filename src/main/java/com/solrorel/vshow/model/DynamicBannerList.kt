/*
 * Reads an optional carousel list and an intro object from top-level keys, not a data wrapper.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.io.Serializable

/**
 * Nullable, so an absent carousel key leaves it null.
 */
data class DynamicBannerList(@SerializedName("love_story_carousel") val loveStoryCarousel: List<LoveStoryCarousel>?,
                             @SerializedName("love_story_intro") val loveStoryIntro: LoveStoryIntro.Data) : BaseResponseEntity() {
    /**
     * Serializable, so entries can pass through Java serialization.
     */
    data class LoveStoryCarousel(@field:SerializedName("id") val id: String, @field:SerializedName("cover") val cover: String) : Serializable
    data class Data(@SerializedName("title") val title: String,
                    @SerializedName("content") val content: String,
                    @SerializedName("bg") val bg: String,
                    @SerializedName("view_count") val viewCount: String)
}
