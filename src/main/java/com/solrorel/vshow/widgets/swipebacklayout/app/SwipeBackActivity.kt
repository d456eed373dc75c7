package com.solrorel.vshow.widgets.swipebacklayout.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity that can be closed by dragging its screen rightwards from the left edge: let go past a
 * third of the width, or with a fast fling, and it slides out and finishes; otherwise it slides
 * back. On by default.
 */
open class SwipeBackActivity : AppCompatActivity() {
    private var swipeBackEnable = true
    private var tracking = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private var velocityTracker: VelocityTracker? = null

    fun setSwipeBackEnable(enable: Boolean) {
        swipeBackEnable = enable
    }

    private fun screenView(): View? = (window.decorView as? ViewGroup)?.getChildAt(0)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeBackEnable) return super.dispatchTouchEvent(ev)
        val edge = EDGE_DP * resources.displayMetrics.density
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tracking = ev.x <= edge
                dragging = false
                downX = ev.x
                downY = ev.y
                velocityTracker?.recycle()
                velocityTracker = if (tracking) VelocityTracker.obtain() else null
            }
            MotionEvent.ACTION_MOVE -> if (tracking) {
                velocityTracker?.addMovement(ev)
                val dx = ev.x - downX
                if (!dragging) {
                    val slop = ViewConfiguration.get(this).scaledTouchSlop
                    if (dx > slop && dx > Math.abs(ev.y - downY)) {
                        dragging = true
                        // The views below lose the gesture from here on.
                        val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                        super.dispatchTouchEvent(cancel)
                        cancel.recycle()
                    } else if (Math.abs(ev.y - downY) > slop) {
                        tracking = false
                    }
                }
                if (dragging) {
                    screenView()?.translationX = dx.coerceAtLeast(0f)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                velocityTracker?.addMovement(ev)
                velocityTracker?.computeCurrentVelocity(1000)
                val velocity = velocityTracker?.xVelocity ?: 0f
                velocityTracker?.recycle()
                velocityTracker = null
                tracking = false
                dragging = false
                val view = screenView() ?: return true
                val finish = ev.actionMasked == MotionEvent.ACTION_UP &&
                        (view.translationX > view.width / 3f || velocity > FLING_VELOCITY_DP * resources.displayMetrics.density)
                if (finish) {
                    view.animate().translationX(view.width.toFloat()).setDuration(200)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                view.animate().setListener(null)
                                finish()
                                overridePendingTransition(0, 0)
                            }
                        }).start()
                } else {
                    view.animate().translationX(0f).setDuration(200).setListener(null).start()
                }
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        private const val EDGE_DP = 20
        private const val FLING_VELOCITY_DP = 1000
    }
}
