package com.solrorel.vshow.modules.dynamic

class DynamicViewHolderPlay2(val innerPlay: DynamicViewHolderPlay1) : (Boolean) -> Unit {
    override fun invoke(canPlay: Boolean) {
        // False means playback is not allowed, so nothing happens.
        if (canPlay) innerPlay.play()
    }
}
