/*
 * Restores the static voice icon in the voice select area when MediaUtil reports that playback
 * stopped, undoing the animation set by VoiceSelectPlayClick.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.R
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.MediaUtil

class VoiceSelectStopListener(private val parent: VoiceSelectPlayClick) : MediaUtil.EventListener {
    override fun onStop() {
        ImageLoader.displayImage(parent.activity, R.drawable.ic_dt_yy_sy, parent.activity.findViewById(R.id.voiceSelectImg))
    }
}
