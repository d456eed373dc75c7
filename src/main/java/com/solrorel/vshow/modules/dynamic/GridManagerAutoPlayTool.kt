/*
 * Chooses which video item in a grid RecyclerView should auto-play, and starts or stops playback
 * to match. findAutoPlayViewHolder collects the video holders that fit fully inside the list
 * vertically. It prefers the one under or nearest the last recorded touch-up, and otherwise the
 * one nearest the vertical centre. It removes the winner from the shared companion list, so the
 * rest stay queued for switchNext when the handler gets message 1. Call actionUp before
 * onActiveWhenNoScrolling if a touch should steer the choice, because each search that gets past
 * the early returns clears the stored touch.
 */
package com.solrorel.vshow.modules.dynamic

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Each instance tracks the one holder it started, while the candidate list, touch point and
 * handler in the companion are shared by all instances.
 */
class GridManagerAutoPlayTool {
    companion object {
        /**
         * Holds the fully visible video holders in adapter-position order, minus the one last
         * chosen.
         */
        private val playVideoViewHolders: MutableList<ExploreViewHolder> = ArrayList()

        //触摸结束的位置记录
        var eventUp: MotionEvent? = null

        /**
         * Returns null without touching the touch point when the layout manager is not a
         * GridLayoutManager or nothing is visible.
         */
        fun findAutoPlayViewHolder(recyclerView: RecyclerView): ExploreViewHolder? {
            // Cleared first so holders from an earlier search never survive into this one.
            playVideoViewHolders.clear()
            val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return null
            var firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            if (firstVisibleItemPosition < 0 || lastVisibleItemPosition < 0) {
                return null
            }
            // Screen coordinates are used so the list bounds and each video's bounds share one
            // coordinate space.
            val recyclerViewLocations = IntArray(2, { 0 })
            recyclerView.getLocationOnScreen(recyclerViewLocations)
            val recyclerViewTop = recyclerViewLocations[1]
            val recyclerViewBottom = recyclerViewTop + recyclerView.height

            while (firstVisibleItemPosition <= lastVisibleItemPosition) {
                // Positions that are not laid out give no holder, and the is-check skips them.
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition)
                if (viewHolder is ExploreViewHolder && viewHolder.hasVideo()) {
                    //播放窗口高度
                    val percentageHeight = viewHolder.itemExploreVideoLayout
                    // Video height is taken as width × 4 / 3, not measured; for example, width 300
                    // gives height 400.
                    val h1 = viewHolder.itemWidth * 4 / 3
                    val videoLocations = IntArray(2, { 0 })
                    percentageHeight.getLocationOnScreen(videoLocations)
                    val videoViewTop = videoLocations[1]
                    // The video must fit fully: with the list spanning 100..1000 and a video top
                    // at 100, 100 + 400 = 500 ≤ 1000, so it is kept.
                    if (videoViewTop >= recyclerViewTop && videoViewTop + h1 <= recyclerViewBottom) {
                        playVideoViewHolders.add(viewHolder)
                    }
                }
                firstVisibleItemPosition += 1
            }

            //屏幕中心位置
            val recyclerViewCenterY = recyclerViewTop + recyclerView.height / 2
            //最近中心的视频位置
            var centerExploreViewHolder: ExploreViewHolder? = null
            //最近中心的高度
            var centerHeight = -1

            //离触摸点最近的视频
            var centerExploreViewHolder2: ExploreViewHolder? = null
            //离触摸点最近的视频中心
            var centerHeightX = -1
            var centerHeightY = -1

            for (viewHolder in playVideoViewHolders) {
                //播放窗口高度
                val percentageHeight = viewHolder.itemExploreVideoLayout

                val h1 = viewHolder.itemWidth
                val h2 = viewHolder.itemWidth * 4 / 3
                val videoLocations = IntArray(2, { 0 })
                percentageHeight.getLocationOnScreen(videoLocations)
                val videoViewLeft = videoLocations[0]
                val videoViewTop = videoLocations[1]
                val videoViewBottom = videoViewTop + h2
                val videoViewRight = videoViewLeft + h1
                // With no touch, the closest video centre to the list's centre wins: centre 550
                // with candidates at 300 and 700 gives 250 and 150, so the 700 one wins. Ties keep
                // the earlier holder because the comparison is strict.
                if (videoViewTop >= recyclerViewTop && videoViewBottom <= recyclerViewBottom) {
                    //如果没有点击
                    if (eventUp == null) {
                        //播放窗口的中心
                        val max = videoViewTop + h2 / 2
                        //找和中心点最近的视频
                        if (centerExploreViewHolder == null
                                || abs(recyclerViewCenterY - max) < abs(recyclerViewCenterY - centerHeight)) {
                            centerHeight = max
                            centerExploreViewHolder = viewHolder
                        }
                    } else if (eventUp!!.rawX > videoViewLeft
                            && eventUp!!.rawX < videoViewRight
                            && eventUp!!.rawY > videoViewTop
                            && eventUp!!.rawY < videoViewBottom) {
                        //直接点到图片上了
                        centerExploreViewHolder2 = viewHolder
                        // A direct hit ends the scan and beats any nearer-centre candidate found
                        // earlier.
                        break
                    } else {
                        //播放窗口的中心
                        val maxX = videoViewLeft + h1 / 2
                        val maxY = videoViewTop + h2 / 2
                        // Uses Manhattan distance: a touch at (100, 100) and a centre at (150,
                        // 300) give 50 + 200 = 250.
                        if (centerExploreViewHolder2 == null
                                || abs(maxX - eventUp!!.rawX) + abs(maxY - eventUp!!.rawY) <
                                        abs(centerHeightX - eventUp!!.rawX) + abs(centerHeightY - eventUp!!.rawY)) {
                            centerHeightX = maxX
                            centerHeightY = maxY
                            centerExploreViewHolder2 = viewHolder
                        }
                    }
                }
            }
            // The touch counts for one search only.
            eventUp = null
            // The chosen holder leaves the queue, so switchNext only hands out the others.
            if (playVideoViewHolders.size > 0) {
                if (centerExploreViewHolder2 != null) {
                    playVideoViewHolders.remove(centerExploreViewHolder2)
                } else if (centerExploreViewHolder != null) {
                    playVideoViewHolders.remove(centerExploreViewHolder)
                }
            }
            // A touch-based choice outranks the centre-based one.
            return centerExploreViewHolder2 ?: centerExploreViewHolder
        }

        /**
         * Pops the front of the queue, or returns null when it is empty.
         */
        private fun switchNext(): ExploreViewHolder? {
            if (playVideoViewHolders.size > 0) {
                val exploreListPlayingViewHolder = playVideoViewHolders[0]
                playVideoViewHolders.remove(exploreListPlayingViewHolder)
                return exploreListPlayingViewHolder
            }
            return null
        }

        @SuppressLint("HandlerLeak")
        val handle = Handler(Handler.Callback {
            msg: Message ->
            when (msg.what) {
                // Message 1 stops the recorded playing holder and starts the next queued one;
                // other codes do nothing, but all are reported handled.
                1 -> {
                    PlayingViewHolderRecorder.exploreListPlayingViewHolder?.stopPlayVideo()
                    switchNext()?.startPlayVideo()
                }
            }
            true
        })
    }

    private var autoPlayItem: ExploreViewHolder? = null

    /**
     * Starts the chosen holder and stops the previous one. If the same holder is chosen again,
     * nothing happens. If none is found, the current one is stopped and forgotten.
     */
    fun onActiveWhenNoScrolling(recyclerView: RecyclerView) {
        val item = findAutoPlayViewHolder(recyclerView)
        if (item != null) {
            if (autoPlayItem != item) {
                autoPlayItem?.stopPlayVideo()
                autoPlayItem = item
                autoPlayItem!!.startPlayVideo()
            }
        } else {
            autoPlayItem?.stopPlayVideo()
            autoPlayItem = null
        }
    }

    fun onScrolledAndDeactivate(recyclerView: RecyclerView) {

    }

    fun stopAutoPlayItem() {
        autoPlayItem?.stopPlayVideo()
        autoPlayItem = null
    }

    /**
     * Any non-ACTION_UP event or null clears the stored touch, so a later search falls back to the
     * centre.
     */
    fun actionUp(event: MotionEvent?) {
        eventUp = if (event?.action == MotionEvent.ACTION_UP) {
            event
        } else {
            null
        }
    }

}
