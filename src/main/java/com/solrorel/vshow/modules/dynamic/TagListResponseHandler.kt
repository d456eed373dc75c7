/*
 * Handles the topic list response. On success it titles the topic dialog with the tag string,
 * fills it with the returned topics, sets its selection count to one and shows it with
 * AddDynamicTopicsCallback. Any other error code leaves the screen unchanged.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.model.DynamicTopicList
import com.solrorel.vshow.net.http.ErrorCode

class TagListResponseHandler(private val activity: AddDynamicActivity) : Function1<DynamicTopicList, Unit> {
    override fun invoke(it: DynamicTopicList) {
        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
            activity.topicDialog.setTitle(activity.getString(R.string.tag))
            activity.topicDialog.setData(it.dynamicTopicList)
            activity.topicDialog.setSelCount(1)
            activity.topicDialog.show(AddDynamicTopicsCallback(activity))
            // Expand the edit text when neither keyboard, album nor voice panel takes the space
            if (!activity.isSoftKeyBoardShow && activity.supportFragmentManager.findFragmentById(R.id.albumContainer)?.isVisible != true &&
                    activity.findViewById<ConstraintLayout>(R.id.voiceLayout).visibility != View.VISIBLE) {
                activity.setEditTextHeight(activity.getETMatchHeight())
            }
        }
    }
}
