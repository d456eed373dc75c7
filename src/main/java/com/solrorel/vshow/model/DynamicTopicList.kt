/*
 * Gson maps a response whose "dynamic_topic" array becomes a list of DynamicTopic. Each topic is
 * read from the same four JSON keys as DynamicTopicData.TopicData, but into a separate type.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

/**
 * The list is declared var, so the whole list can be swapped after parsing.
 */
data class DynamicTopicList(
        @SerializedName("dynamic_topic")
        var dynamicTopicList: ArrayList<DynamicTopic>
) : BaseResponseEntity() {
    /**
     * Only topicId and topicName are nullable, so callers must handle null for those two but not
     * for desc or background.
     */
    data class DynamicTopic(
            /**
             * 话题ID
             */
            @SerializedName("topic_id")
            val topicId: String?,
            /**
             * 话题名称
             */
            @SerializedName("topic_name")
            val topicName: String?,
            /**
             * 话题描述
             */
            @SerializedName("desc")
            val desc: String,
            /**
             * 话题背景主图
             */
            @SerializedName("background")
            val background: String
    ) : BaseResponseEntity()
}
