package com.solrorel.vshow.util

import android.media.MediaPlayer

/**
 * The app's one voice player: voice messages, voice posts and recorded clips all play here, one
 * at a time. Each playback carries an id (a message or post id) so a screen can tell whether the
 * clip playing is its own.
 */
class MediaUtil private constructor() {

    /**
     * Told when the clip it was set for stops: played to the end, stopped, or replaced by another
     * clip.
     */
    interface EventListener {
        fun onStop()
    }

    companion object {
        private val instance = MediaUtil()

        @JvmStatic
        fun getInstance(): MediaUtil = instance
    }

    @get:JvmName("player")
    val player = MediaPlayer()

    fun getPlayer(): MediaPlayer = player

    /**
     * The id of the current clip; "" when nothing is playing or waiting to play.
     */
    var playId = ""
        private set

    private var eventListener: EventListener? = null

    init {
        player.setOnCompletionListener { stop() }
    }

    /**
     * Stops the current clip and plays the file at [path] under [playId]. An empty path only
     * claims the id, for a clip that is still downloading: playing it later under the same id
     * continues from there. Throws when the file can't be played.
     */
    fun play(path: String, playId: String = "") {
        if (playId.isEmpty() || playId != this.playId || player.isPlaying) {
            stop()
        }
        this.playId = playId
        if (path.isEmpty()) {
            return
        }
        try {
            player.reset()
            player.setDataSource(path)
            player.prepare()
            player.start()
        } catch (e: Exception) {
            this.playId = ""
            throw e
        }
    }

    /**
     * The listener for the current clip, replacing any earlier one.
     */
    fun setEventListener(eventListener: EventListener?) {
        this.eventListener = eventListener
    }

    /**
     * Stops playback, clears the current id and tells the current clip's listener.
     */
    fun stop() {
        if (player.isPlaying) {
            player.stop()
        }
        playId = ""
        val listener = eventListener
        eventListener = null
        listener?.onStop()
    }
}
