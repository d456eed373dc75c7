/*
 * A function object that forwards each topic list it receives, unchanged, to the activity's
 * setSelectTopic method.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.model.DynamicTopicList

internal class AddDynamicTopicsCallback(private val activity:AddDynamicActivity) : (ArrayList<DynamicTopicList.DynamicTopic>) -> Unit {
    override fun invoke(topics: ArrayList<DynamicTopicList.DynamicTopic>) {
        activity.setSelectTopic(topics)
    }
}
