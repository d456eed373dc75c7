/*
 * Gson maps a response whose "topic_data" array becomes a list of TopicData, each holding a
 * topic's id, name, description and background.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity

data class DynamicTopicData (
    @SerializedName("topic_data")
    val topicData: ArrayList<DynamicTopicData.TopicData>
): BaseResponseEntity(){

    /**
     * TopicData also extends BaseResponseEntity, so it inherits that class's members even though
     * it appears only as an array element.
     */
    data class TopicData(
        @SerializedName("topic_id")
        val topicId: String,
        @SerializedName("topic_name")
        val topicName: String,
        @SerializedName("desc")
        val desc: String,
        @SerializedName("background")
        val background: String
    ): BaseResponseEntity()
}
