/*
 * Keeps one PLVideoTextureView for the whole process, created on the first getVideoView call and
 * configured once as a looping, full-size player with an on-disk cache. Callers do not set
 * listeners on the view. They register through the add and remove methods, and the view holds one
 * dispatcher of each kind that forwards every event to all registered listeners. A dispatcher is
 * attached only inside those add and remove calls, so getVideoView must run before the first
 * listener is added. Removing the last listener of a kind detaches that dispatcher from the view.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Context
import android.widget.FrameLayout
import com.pili.pldroid.player.AVOptions
import com.pili.pldroid.player.PLOnErrorListener
import com.pili.pldroid.player.PLOnInfoListener
import com.pili.pldroid.player.widget.PLVideoTextureView
import com.solrorel.vshow.VShowApplication

object DynamicVideoViewManager {

    private var videoView: PLVideoTextureView? = null
    /**
     * These are sets, so adding the same listener twice keeps one entry and a single remove drops
     * it.
     */
    private val errorListeners: MutableSet<PLOnErrorListener> = HashSet()
    private val infoListeners: MutableSet<PLOnInfoListener> = HashSet()
    private val lock = Any()

    fun getVideoView(context: Context): PLVideoTextureView {
        // The application context of the first call is kept for the life of the shared view.
        if (videoView == null) {
            videoView = createVideoView(context.applicationContext)
        }
        return videoView!!
    }

    private fun createVideoView(context: Context): PLVideoTextureView {
        val videoView = PLVideoTextureView(context)
        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        videoView.setLayoutParams(layoutParams)
        videoView.setDisplayAspectRatio(2)
        videoView.setLooping(true)

        val options = AVOptions()
        // the unit of timeout is ms
        options.setInteger("timeout", 2000)
        options.setInteger("live-streaming", 0)
        options.setInteger("mediacodec", 0)
        options.setInteger("prefer-format", 2)
        options.setInteger("log-level", 5)
        options.setInteger("fast-open", 1)
        options.setInteger("cache-buffer-duration", 80)
        options.setInteger("max-cache-buffer-duration", 1000)
        // Throws when the external cache directory is unavailable, because getExternalCacheDir()
        // then returns null.
        options.setString("cache-dir", VShowApplication.getInstance().getExternalCacheDir()!!.getAbsolutePath() + "/temp");
        options.setString("cache-ext", "ext");
        videoView.setAVOptions(options)
        return videoView
    }

    fun addOnErrorListener(onErrorListener: PLOnErrorListener) {
        errorListeners.add(onErrorListener)
        if (null != videoView) {
            videoView!!.setOnErrorListener(errorListener)
        }
    }

    fun removeOnErrorListener(onErrorListener: PLOnErrorListener) {
        // The removal and the re-attach run under the same lock that the dispatchers hold while
        // they iterate.
        synchronized(lock) {
            errorListeners.remove(onErrorListener)
            if (errorListeners.isEmpty()) {
                videoView?.setOnErrorListener(null)
            } else {
                videoView?.setOnErrorListener(errorListener)
            }
        }
    }

    fun addOnInfoListener(onInfoListener: PLOnInfoListener) {
        infoListeners.add(onInfoListener)
        if (null != videoView) {
            videoView!!.setOnInfoListener(infoListener)
        }
    }

    fun removeOnInfoListener(onInfoListener: PLOnInfoListener) {
        synchronized(lock) {
            infoListeners.remove(onInfoListener)
            if (infoListeners.isEmpty()) {
                videoView?.setOnInfoListener(null)
            } else {
                videoView?.setOnInfoListener(infoListener)
            }
        }
    }

    private val errorListener: PLOnErrorListener = PLOnErrorListener { errorCode ->
        synchronized(lock) {
            // Iterates a copy, so a listener may remove itself inside onError; the lock is
            // reentrant for the calling thread.
            for (onErrorListener in errorListeners.toList()) {
                onErrorListener.onError(errorCode)
            }
        }
        // Reports the error to the player as handled, whatever the listeners did.
        true
    }

    private val infoListener: PLOnInfoListener = PLOnInfoListener { code, extra ->
        synchronized(lock) {
            for (tmp in infoListeners) {
                tmp.onInfo(code, extra)
            }
        }
    }
}
