package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * ConstraintLayout whose background and children are clipped to rounded corners.
 */
class RCConstraintLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /** top-left, top-right, bottom-right, bottom-left, in pixels. */
    private val radii = FloatArray(8)
    private val clipPath = Path()
    private val bounds = RectF()

    init {
        // A layout with no background would skip draw(), and with it the clip.
        setWillNotDraw(false)
    }

    /**
     * Corner radii in pixels, clockwise from the top left.
     */
    fun setRadius(topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int) {
        val values = intArrayOf(topLeft, topRight, bottomRight, bottomLeft)
        for (i in values.indices) {
            radii[i * 2] = values[i].toFloat()
            radii[i * 2 + 1] = values[i].toFloat()
        }
        updatePath(width, height)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePath(w, h)
    }

    private fun updatePath(w: Int, h: Int) {
        clipPath.reset()
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        clipPath.addRoundRect(bounds, radii, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        if (radii.all { it == 0f }) {
            super.draw(canvas)
            return
        }
        val count = canvas.save()
        canvas.clipPath(clipPath)
        super.draw(canvas)
        canvas.restoreToCount(count)
    }
}
