/*
 * Resets the main voice panel once playback stops. Both side animations are replaced by the static
 * grey image, the status icon returns to play and the text returns to the start prompt, undoing
 * what VoicePlayClick set when playback began.
 */
package com.solrorel.vshow.modules.dynamic

import android.widget.ImageView
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.MediaUtil

class VoicePlayStopListener(private val parent: VoicePlayClick) : MediaUtil.EventListener {
    override fun onStop() {
        ImageLoader.displayImage(parent.activity, R.drawable.grey_left, parent.activity.findViewById(R.id.voiceAnimationLeft))
        ImageLoader.displayImage(parent.activity, R.drawable.grey_left, parent.activity.findViewById(R.id.voiceAnimationRight))
        parent.activity.findViewById<ImageView>(R.id.voicePlayStatus).setImageResource(R.drawable.ic_ly_play)
        parent.activity.findViewById<TextView>(R.id.voiceStatusText).text = parent.activity.getString(R.string.click_start_play)
    }
}
