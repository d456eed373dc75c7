/*
 * Classifies a touch sequence as a horizontal drag and reports it through callback. It sends state
 * 0 on each down, state 2 with the x offset from the down point on each horizontal move, and state
 * 1 with the final offset on up if a horizontal drag happened. Once dontFuckMe locks to vertical,
 * moves are ignored until the next down. Events must arrive in order, since direction is judged
 * against the previous event's position.
 */
package com.solrorel.vshow.modules.avchat

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

class ClearModeGestureDetector(
    context: Context,
    private val callback: (state: Int, scrollX: Float) -> Unit
) {

    /**
     * Half the system slop, so a drag is recognised after a shorter travel.
     */
    private val scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop / 2
    private var downX = 0f
    private var prevX = 0f
    private var prevY = 0f
    private var moved = false
    private var dontFuckMe = 0
    //0:undecided
    //1:vertical gesture, ignored
    //2:horizontal gesture, handled

    fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                moved = false
                dontFuckMe = 0
                callback.invoke(0, 0f)
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(ev.x - downX) >= scaledTouchSlop) {
                    // Compares only the step since the last event. Vertical wins only while the
                    // gesture is not already horizontal, and once it is vertical the else branch
                    // does nothing.
                    if (abs(ev.y - prevY) > abs(ev.x - prevX) && dontFuckMe != 2) {
                        dontFuckMe = 1
                        return false
                    } else {
                        if (dontFuckMe != 1) {
                            dontFuckMe = 2
                            callback.invoke(2, ev.x - downX)
                            moved = true
                            prevX = ev.x
                            prevY = ev.y
                            return true
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (moved) {
                    callback.invoke(1, ev.x - downX)
                    prevX = ev.x
                    prevY = ev.y
                    return true
                }
            }
        }
        prevX = ev.x
        prevY = ev.y
        return false
    }
}
