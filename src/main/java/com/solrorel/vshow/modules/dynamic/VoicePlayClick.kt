/*
 * Handles the main voice button. With no recording yet, it starts or ends recording depending on
 * the recording flag. With a recording, it either plays it or stops playback in the shared
 * MediaUtil player.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.MediaUtil

class VoicePlayClick(val activity: AddDynamicActivity) : Function1<View, Unit> {
    override fun invoke(it: View) {
        if (activity.voicePath.isEmpty()) {
            if (!activity.recording) {
                activity.startVoice()
            } else {
                activity.endVoice()
            }
        } else if (!MediaUtil.getInstance().player.isPlaying) {
            // Playback switches both side animations, the status icon and the status text to their
            // playing state. VoicePlayStopListener restores them when MediaUtil reports a stop.
            MediaUtil.getInstance().play(activity.voicePath)
            ImageLoader.displayAnimatedWebp(activity, R.drawable.sy_left_1_2s, activity.findViewById(R.id.voiceAnimationLeft))
            ImageLoader.displayAnimatedWebp(activity, R.drawable.sy_left_1_2s, activity.findViewById(R.id.voiceAnimationRight))
            activity.findViewById<ImageView>(R.id.voicePlayStatus).setImageResource(R.drawable.ic_ly_pause)
            activity.findViewById<TextView>(R.id.voiceStatusText).text = activity.getString(R.string.click_pause_play)
            MediaUtil.getInstance().setEventListener(VoicePlayStopListener(this))
        } else {
            MediaUtil.getInstance().stop()
        }
    }
}
