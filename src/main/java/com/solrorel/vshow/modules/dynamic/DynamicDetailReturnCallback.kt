/*
 * Handles the return from a detail screen for one feed item. If the item has video, it mutes the
 * player and passes the item view to the holder's onSharedElementEnd, either at once or after the
 * exit transition ends. If the item has audio, it stops that audio.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Intent
import android.view.View

import androidx.core.app.SharedElementCallback

import com.solrorel.vshow.base.RootActivity

class DynamicDetailReturnCallback(private val holder: DynamicViewHolder) : ((RootActivity, Int, Intent?, Boolean) -> Unit) {
    override fun invoke(rootActivity: RootActivity, resultCode: Int, data: Intent?, withSharedElement: Boolean) {
        if (holder.hasVideo()) {
            holder.videoView?.setVolume(0f, 0f)
            if (withSharedElement) {
                holder.activity.setExitSharedElementCallback(object :
                    SharedElementCallback() {
                    override fun onSharedElementEnd(sharedElementNames: MutableList<String>?, sharedElements: MutableList<View>?, sharedElementSnapshots: MutableList<View>?) {
                        holder.onSharedElementEnd(holder.itemView)
                        // Clearing the callback makes it fire only once, so later transitions from
                        // this activity do not call back into this holder.
                        holder.activity.setExitSharedElementCallback(null as SharedElementCallback?)
                    }
                })
            } else {
                holder.onSharedElementEnd(holder.itemView)
            }
        }
        if (!holder.dynamic.audio_url.isNullOrEmpty()) {
            holder.stopPlayAudio()
        }
    }
}
