/*
 * Keeps one shared video view and one live player for the whole process, and offers slots for the
 * view holders currently playing in the explore and dynamic lists. Both objects are created on
 * first request from the application context, and creating the player also creates the view and
 * attaches the player to it. Nothing in this object sets, reads or clears the holder slots.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Context

import com.tencent.rtmp.TXLivePlayConfig
import com.tencent.rtmp.TXLivePlayer
import com.tencent.rtmp.ui.TXCloudVideoView

object PlayingViewHolderRecorder {
    private var exploreVideoView: TXCloudVideoView? = null
    private var exploreVideoPlayer: TXLivePlayer? = null

    /**
     * Public slots with no logic here; other code decides when they change.
     */
    var exploreListPlayingViewHolder: ExploreViewHolder? = null
    var dynamicListPlayingViewHolder: DynamicViewHolder? = null

    /**
     * Created lazily with a double check. The application context is kept for as long as the
     * object lives.
     */
    fun getVideoView(context: Context): TXCloudVideoView {
        if (exploreVideoView == null) {
            synchronized(this) {
                if (exploreVideoView == null) {
                    exploreVideoView = TXCloudVideoView(context.applicationContext)
                }
            }
        }
        return exploreVideoView as TXCloudVideoView
    }


    /**
     * Double-checked like getVideoView; the player is muted, uses hardware decoding, and has its
     * minimum and maximum auto-adjusted cache time set to the same 1.0.
     */
    fun getVideoPlayer(context: Context): TXLivePlayer {
        if (exploreVideoPlayer == null) {
            synchronized(this) {
                if (exploreVideoPlayer == null) {
                    exploreVideoPlayer = TXLivePlayer(context.applicationContext)
                    // Calling getVideoView while holding this lock is fine, because JVM monitors
                    // are re-entrant and it locks on the same object.
                    exploreVideoPlayer!!.setPlayerView(getVideoView(context))
                    exploreVideoPlayer!!.enableHardwareDecode(true)
                    val config = TXLivePlayConfig()
                    config.setAutoAdjustCacheTime(true)
                    config.setMinAutoAdjustCacheTime(1.0f)
                    config.setMaxAutoAdjustCacheTime(1.0f)
                    exploreVideoPlayer!!.setConfig(config)
                    exploreVideoPlayer!!.setMute(true)
                }
            }
        }
        return exploreVideoPlayer as TXLivePlayer
    }
}
