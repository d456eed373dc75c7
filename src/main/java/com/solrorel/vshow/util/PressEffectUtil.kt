package com.solrorel.vshow.util

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Press feedback for tappable views: a view dims while a finger is down on it and comes back
 * when the finger lifts or the gesture is cancelled. The effect only watches touches, so click
 * listeners keep working.
 */
object PressEffectUtil {

    private const val PRESSED_ALPHA = 0.6f

    /**
     * Dims its view while pressed, then hands the event on to [listener] (if any), whose answer
     * decides whether the event is consumed.
     */
    private class PressEffectTouchListener(private val listener: View.OnTouchListener?) : View.OnTouchListener {
        private var releasedAlpha = 1f
        private var pressed = false

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (!pressed) {
                    pressed = true
                    releasedAlpha = v.alpha
                    v.alpha = releasedAlpha * PRESSED_ALPHA
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressed) {
                    pressed = false
                    v.alpha = releasedAlpha
                }
            }
            return listener?.onTouch(v, event) ?: false
        }
    }

    /**
     * Gives each view the press effect. Each argument is a view or an array of views; nulls are
     * skipped.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun addPressEffect(vararg views: Any?) {
        for (view in views(views)) {
            view.setOnTouchListener(PressEffectTouchListener(null))
        }
    }

    /**
     * Takes the press effect (and any touch listener set through [setOnTouchListener]) off each
     * view, so the views no longer hold on to it. The arguments are as for [addPressEffect].
     */
    fun removePressEffect(vararg views: Any?) {
        for (view in views(views)) {
            view.setOnTouchListener(null)
        }
    }

    /**
     * Sets a touch listener on a view without losing its press effect: the view still dims while
     * pressed and [listener] gets every event.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setOnTouchListener(view: View, listener: View.OnTouchListener) {
        view.setOnTouchListener(PressEffectTouchListener(listener))
    }

    private fun views(arguments: Array<out Any?>): List<View> =
        arguments.flatMap { if (it is Array<*>) it.asList() else listOf(it) }.filterIsInstance<View>()
}
