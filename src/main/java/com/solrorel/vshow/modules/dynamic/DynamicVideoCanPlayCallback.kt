/*
 * Starts the video play only when the check reports it can play.
 */
package com.solrorel.vshow.modules.dynamic

class DynamicVideoCanPlayCallback(val innerPlay: DynamicVideoPlay) : (Boolean) -> Unit {
    override fun invoke(canPlay: Boolean) {
        if (canPlay) innerPlay.play()
    }
}
