/*
 * Toggles playback of the chosen voice in the voice select area. If the shared player is playing,
 * it is stopped; otherwise the voice path plays with an animated icon, which
 * VoiceSelectStopListener swaps back when playback stops.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.MediaUtil

class VoiceSelectPlayClick(val activity: AddDynamicActivity) : Function1<View, Unit> {
    override fun invoke(it: View) {
        if (MediaUtil.getInstance().player.isPlaying) {
            MediaUtil.getInstance().stop()
        } else {
            MediaUtil.getInstance().play(activity.voicePath)
            ImageLoader.displayAnimatedWebp(activity, R.drawable.voice_play_anim, activity.findViewById(R.id.voiceSelectImg))
            MediaUtil.getInstance().setEventListener(VoiceSelectStopListener(this))
        }
    }
}
