/*
 * Acts as the result callback for the video viewer. When the result flag is true, it installs an
 * exit shared-element callback on the activity, and that callback removes itself once the
 * transition ends. A false result changes nothing, and the returned activity, request code and
 * data are ignored.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Intent
import android.view.View
import androidx.core.app.SharedElementCallback
import com.solrorel.vshow.base.RootActivity

class VideoPreviewResult(private val parent: VideoPreviewClick) : Function4<RootActivity, Int, Intent?, Boolean, Unit> {
    override fun invoke(activity: RootActivity, requestCode: Int, data: Intent?, result: Boolean) {
        if (result) {
            // One-shot callback: cleared again once the return transition has finished
            parent.activity.setExitSharedElementCallback(object : SharedElementCallback() {
                override fun onSharedElementEnd(sharedElementNames: MutableList<String>?, sharedElements: MutableList<View>?,
                                                sharedElementSnapshots: MutableList<View>?) {
                    parent.activity.setExitSharedElementCallback(null as SharedElementCallback?)
                }
            })
        }
    }

}
