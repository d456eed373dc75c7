/*
 * Passes a scroll-idle signal from the dynamic list to the host fragment's autoPlayTool, which
 * receives the RecyclerView through onActiveWhenNoScrolling.
 */
package com.solrorel.vshow.modules.user

import androidx.recyclerview.widget.RecyclerView

// Resumes auto-play for the visible item once the list has stopped scrolling
class ScrollListener(val fragment: HomePageDynamicFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Posting instead of calling directly makes the check run after this idle-state
            // callback has returned.
            recyclerView.post(ActiveWhenIdleRunnable(this, recyclerView))
        }
    }
}

class ActiveWhenIdleRunnable(private val listener: ScrollListener, private val recyclerView: RecyclerView) : Runnable {
    override fun run() {
        listener.fragment.autoPlayTool.onActiveWhenNoScrolling(recyclerView)
    }
}
