/*
 * Handles the return from a video preview. It always mutes the player, then passes the given view,
 * not the whole item view, to onSharedElementEnd.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Intent
import android.view.View

import androidx.core.app.SharedElementCallback

import com.solrorel.vshow.base.RootActivity

class DynamicVideoPreviewReturnCallback(
    private val holder: DynamicViewHolder,
    private val view: View
) : ((RootActivity, Int, Intent?, Boolean) -> Unit) {
    override fun invoke(rootActivity: RootActivity, resultCode: Int, data: Intent?, withSharedElement: Boolean) {
        holder.videoView?.setVolume(0F, 0F)
        // With a shared element, the hand-off waits for the exit transition to end and then clears
        // the callback. Without one, the hand-off happens at once.
        if (withSharedElement) {
            holder.activity.setExitSharedElementCallback(object :
                SharedElementCallback() {
                override fun onSharedElementEnd(sharedElementNames: MutableList<String>?, sharedElements: MutableList<View>?, sharedElementSnapshots: MutableList<View>?) {
                    holder.onSharedElementEnd(view)
                    holder.activity.setExitSharedElementCallback(null as SharedElementCallback?)
                }
            })
        } else {
            holder.onSharedElementEnd(view)
        }
    }
}
