package com.solrorel.vshow.widgets

import android.os.SystemClock
import android.view.View

/**
 * Click listener that ignores clicks coming within [interval] ms of the last accepted one.
 */
abstract class NoDoubleClickListener(private val interval: Int) : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime == 0L || now - lastClickTime >= interval) {
            lastClickTime = now
            onNoDoubleClick(v)
        }
    }

    abstract fun onNoDoubleClick(v: View)
}
