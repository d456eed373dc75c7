/*
 * Draws the 26 letters A to Z in equal slots down the padded height and maps each touch's y
 * position to a slot. The listener fires on a press and again only when a drag crosses into
 * another slot. Lifting or cancelling clears the highlight, so the next touch reports its letter
 * even if it is the same one.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Vertical A to Z index bar. Touching or sliding over a letter reports it to the navigation
 * listener, once per letter change.
 */
class AZNavigationBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val letters = ('A'..'Z').map { it.toString() }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * -1 means no letter is highlighted.
     */
    private var selectedIndex = -1
    private var onNavigationListener: ((String) -> Unit)? = null

    fun setOnNavigationListener(listener: (String) -> Unit) {
        onNavigationListener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val itemHeight = (height - paddingTop - paddingBottom) / letters.size.toFloat()
        // Text is 80% of a slot's height, capped at 12sp.
        textPaint.textSize = minOf(itemHeight * 0.8f, 12 * resources.displayMetrics.scaledDensity)
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        letters.forEachIndexed { index, letter ->
            textPaint.color = if (index == selectedIndex) 0xFF7563E9.toInt() else 0xFF999999.toInt()
            // Subtracting half of descent plus ascent centres the glyphs vertically on the slot's
            // middle.
            val baseline = paddingTop + itemHeight * index + itemHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(letter, cx, baseline, textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val itemHeight = (height - paddingTop - paddingBottom) / letters.size.toFloat()
                // Example: 520 px of padded height gives 20 px slots, so y = 45 falls in slot 2,
                // "C". Touches above or below the letters clamp to A or Z.
                val index = ((event.y - paddingTop) / itemHeight).toInt().coerceIn(0, letters.size - 1)
                if (index != selectedIndex) {
                    selectedIndex = index
                    invalidate()
                    onNavigationListener?.invoke(letters[index])
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                selectedIndex = -1
                invalidate()
            }
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true
    }
}
