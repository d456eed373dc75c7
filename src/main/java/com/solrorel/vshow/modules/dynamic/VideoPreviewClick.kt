/*
 * Opens the chosen video in LocalVideoViewerActivity with a shared-element transition named
 * dynamicVideoViewer. With no video path the click does nothing.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View

class VideoPreviewClick(val activity: AddDynamicActivity) : Function1<View, Unit> {
    override fun invoke(it: View) {
        if (activity.videoPath.isNotEmpty()) {
            it.transitionName = "dynamicVideoViewer"
            LocalVideoViewerActivity.to(activity, it, activity.videoPath, activity.videoCoverPath, 0, 0, VideoPreviewResult(this))
        }
    }
}
