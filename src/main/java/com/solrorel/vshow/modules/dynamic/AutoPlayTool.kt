/*
 * Chooses which video in a scrolling list should play. findAutoPlayViewHolder scans the visible
 * rows for holders with video and returns the fully visible one nearest the list's vertical
 * center. The instance keeps the started holder in autoPlayItem and stops it before starting
 * another one.
 */
package com.solrorel.vshow.modules.dynamic

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class AutoPlayTool {

    companion object {
        fun findAutoPlayViewHolder(recyclerView: RecyclerView): DynamicViewHolder? {
            // Gives null for any other layout manager, and for -1 positions, which the manager
            // reports when nothing is shown.
            val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return null
            var firstPosition = manager.findFirstVisibleItemPosition()
            val lastPosition = manager.findLastVisibleItemPosition()
            if (firstPosition >= 0 && lastPosition >= 0) {
                val vhList: MutableList<DynamicViewHolder> = mutableListOf()
                if (firstPosition <= lastPosition) {
                    while (true) {
                        // Walks from first to last inclusive, skipping null holders, other holder
                        // types and holders without video.
                        val vh = recyclerView.findViewHolderForAdapterPosition(firstPosition)
                        if (vh is DynamicViewHolder && vh.hasVideo()) {
                            vhList.add(vh)
                        }
                        if (firstPosition == lastPosition) {
                            break
                        }
                        ++firstPosition
                    }
                }
                val location = IntArray(2)
                recyclerView.getLocationOnScreen(location)
                val visibleLayoutTop = location[1]
                val visibleLayoutBottom = visibleLayoutTop + recyclerView.height
                var result: DynamicViewHolder? = null
                val centerY = visibleLayoutTop + recyclerView.height / 2
                // Despite its name, minOffsetY holds the center Y of the best video so far.
                var minOffsetY = -1
                // Pick the fully visible video whose center is closest to the list's center
                for (vh in vhList) {
                    val videoView = vh.itemDynamicVideoLayout
                    videoView.getLocationOnScreen(location)
                    val videoTop = location[1]
                    val videoBottom = videoTop + videoView.layoutParams.height
                    // The bottom edge is taken from the layout params height, not the measured
                    // height.
                    if (videoTop >= visibleLayoutTop && videoBottom <= visibleLayoutBottom) {
                        val videoCenterY = videoTop + videoView.height / 2
                        // Example: list center 500 with videos centered at 300 and then 450. The
                        // first is taken because result is null; 450 then wins because 50 is under
                        // 200. On a tie the earlier row stays.
                        if (result == null || abs(centerY - videoCenterY) < abs(centerY - minOffsetY)) {
                            result = vh
                            minOffsetY = videoCenterY
                        }
                    }
                }
                return result
            }
            return null
        }
    }

    private var autoPlayItem: DynamicViewHolder? = null

    fun onActiveWhenNoScrolling(recyclerView: RecyclerView) {
        val target = findAutoPlayViewHolder(recyclerView)
        if (target != null) {
            // The same holder is left playing rather than restarted.
            if (autoPlayItem != target) {
                autoPlayItem?.stopPlayVideo()
                autoPlayItem = target
                autoPlayItem!!.startPlayVideo()
            }
        } else {
            autoPlayItem?.stopPlayVideo()
            autoPlayItem = null
        }
    }

    fun onScrolledAndDeactivate(recyclerView: RecyclerView) {
    }

    /**
     * Clearing the field lets the next onActiveWhenNoScrolling start a holder again, even the same
     * one.
     */
    fun stopAutoPlayItem() {
        autoPlayItem?.stopPlayVideo()
        autoPlayItem = null
    }
}
