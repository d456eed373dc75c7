/*
 * Starts muted, looping playback of the item's video in the holder's view. It tags the view with
 * the url and registers the holder's info and error listeners.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.util.FileUtil

class DynamicVideoPlay(
    val holder: DynamicViewHolder,
    val url: String
) : Function0<Unit> {
    override operator fun invoke() = play()
    
    fun play() {
        try {
            holder.videoView!!.stopPlayback()
            holder.videoView!!.isLooping = true
            holder.videoView!!.setVolume(0f, 0f)
            holder.videoView!!.setVideoPath(FileUtil.getFileUrl(url))
            holder.videoView!!.tag = url
            DynamicVideoViewManager.addOnInfoListener(holder.infoListener)
            DynamicVideoViewManager.addOnErrorListener(holder.errorListener)
            holder.videoView!!.start()
        } catch (e: Exception) {
            holder.stopPlayVideo()
        }
    }
}
