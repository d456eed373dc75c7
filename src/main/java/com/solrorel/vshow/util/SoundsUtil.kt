/*
 * Preloads two bundled audio assets into a single SoundPool and plays them by asset name. init
 * must run before playSound, because only names stored in loadedSounds can play and other names
 * are silently ignored. The pool uses the voice-call stream and allows one stream at a time.
 */
package com.solrorel.vshow.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

object SoundsUtil {

    private val soundPool = SoundPool.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
            .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
            .build())
        .setMaxStreams(1)
        .build()
    private val loadedSounds = HashMap<String, Int>()

    fun init(context: Context) {
        val assets = context.assets
        // load returns a sound id at once while decoding goes on in the background; playSound
        // passes that id to play.
        val coinId = soundPool.load(assets.openFd("get_coin.mp3"), 1)
        loadedSounds["get_coin.mp3"] = coinId
        val sdurId = soundPool.load(assets.openFd("sdur.mp3"), 1)
        loadedSounds["sdur.mp3"] = sdurId
    }

    fun playSound(assetName: String, volume: Float = 1.0f, loop: Int = 0) {
        // Plays at the same volume on both channels and at normal rate; loop 0 plays once and -1
        // repeats until stopped.
        loadedSounds[assetName]?.let { soundPool.play(it, volume, volume, 1, loop, 1.0f) }
    }
}
