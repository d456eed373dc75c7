package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * Plays an effect video file over the views below it (the view itself is transparent). Each play
 * reports its [PlayState] changes to the callback given with it: PLAYING when a round starts (for
 * a looping play, every round), PLAY_COMPLETION at the end of a single play, STOP_PLAY when
 * stopped, and an error when the file can't be played: PLAY_ERROR_OVER_SIZED for a video larger
 * than 1280 px on its long side, which a smaller copy may replace, else PLAY_ERROR_UNKNOWN.
 */
class VideoEffectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

    enum class PlayState {
        PLAYING, PLAY_COMPLETION, PLAY_ERROR_OVER_SIZED, PLAY_ERROR_UNKNOWN, STOP_PLAY
    }

    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var callback: ((PlayState) -> Unit)? = null
    private var path: String? = null
    private var loop = false
    private var prepared = false
    private var started = false
    private var suspended = false
    private var mute = false

    init {
        isOpaque = false
        surfaceTextureListener = this
    }

    /**
     * Stops any current play and plays [path], from the start again after each round when [loop].
     */
    fun playVideoEffect(path: String, loop: Boolean, callback: (PlayState) -> Unit) {
        stop()
        this.path = path
        this.loop = loop
        this.callback = callback
        prepared = false
        started = false
        suspended = false
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.setOnPreparedListener {
                prepared = true
                startIfReady()
            }
            mediaPlayer.setOnCompletionListener { onRoundCompleted() }
            mediaPlayer.setOnErrorListener { _, _, _ ->
                fail()
                true
            }
            applyVolume()
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            fail()
        }
    }

    /**
     * Ends the current play, reporting STOP_PLAY to its callback.
     */
    fun stop() {
        val cb = callback
        val hadPlay = player != null
        release()
        if (hadPlay) {
            cb?.invoke(PlayState.STOP_PLAY)
        }
    }

    /**
     * Pauses the current play until [resume].
     */
    fun suspend() {
        suspended = true
        player?.let {
            if (started && it.isPlaying) it.pause()
        }
    }

    fun resume() {
        suspended = false
        val mediaPlayer = player ?: return
        if (started) {
            if (!mediaPlayer.isPlaying) mediaPlayer.start()
        } else {
            startIfReady()
        }
    }

    fun setMute(mute: Boolean) {
        this.mute = mute
        applyVolume()
    }

    private fun applyVolume() {
        val volume = if (mute) 0f else 1f
        player?.setVolume(volume, volume)
    }

    private fun startIfReady() {
        val mediaPlayer = player ?: return
        val target = surface ?: return
        if (!prepared || suspended || started) return
        mediaPlayer.setSurface(target)
        mediaPlayer.start()
        started = true
        callback?.invoke(PlayState.PLAYING)
    }

    private fun onRoundCompleted() {
        val mediaPlayer = player ?: return
        if (loop) {
            mediaPlayer.seekTo(0)
            mediaPlayer.start()
            callback?.invoke(PlayState.PLAYING)
        } else {
            val cb = callback
            release()
            cb?.invoke(PlayState.PLAY_COMPLETION)
        }
    }

    private fun fail() {
        val cb = callback
        val failedPath = path
        release()
        cb?.invoke(if (failedPath != null && isOverSized(failedPath)) PlayState.PLAY_ERROR_OVER_SIZED else PlayState.PLAY_ERROR_UNKNOWN)
    }

    private fun isOverSized(path: String): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            maxOf(w, h) > 1280
        } catch (e: Exception) {
            false
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }

    private fun release() {
        player?.let {
            it.setOnPreparedListener(null)
            it.setOnCompletionListener(null)
            it.setOnErrorListener(null)
            try {
                it.release()
            } catch (e: Exception) {
            }
        }
        player = null
        callback = null
        path = null
        prepared = false
        started = false
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        startIfReady()
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        player?.let {
            try {
                it.setSurface(null)
            } catch (e: Exception) {
            }
        }
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }

    override fun onDetachedFromWindow() {
        // The owner is going away: the player is freed without a callback.
        release()
        super.onDetachedFromWindow()
    }
}
