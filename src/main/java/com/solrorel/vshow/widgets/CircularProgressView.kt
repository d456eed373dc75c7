/*
 * Draws two arcs inside an oval inset by half the stroke width, so the 3dp stroke stays inside the
 * padded area: a full faint ring, and a round-capped arc whose sweep is progress percent of 360
 * degrees. setProgress either sets the value at once or animates from the current value. A new
 * call cancels any running animation, so the ring moves on from wherever it is.
 */
package com.solrorel.vshow.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Progress ring, 0 to 100, filled clockwise from the top over a faint full ring.
 */
class CircularProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val strokeWidth = 3 * resources.displayMetrics.density
    private val backPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircularProgressView.strokeWidth
    }
    private val progPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircularProgressView.strokeWidth
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()
    private var progress = 0f
    private var animator: ValueAnimator? = null

    init {
        // Runs after the paints above are built, since property initialisers run in order before
        // this block.
        applyColor(0xFF7563E9.toInt())
    }

    /**
     * Moves the ring to [progress] (0 to 100) over [duration] ms; 0 sets it at once.
     */
    fun setProgress(progress: Float, duration: Long) {
        val target = progress.coerceIn(0f, 100f)
        animator?.cancel()
        if (duration <= 0) {
            this.progress = target
            invalidate()
            return
        }
        animator = ValueAnimator.ofFloat(this.progress, target).apply {
            this.duration = duration
            addUpdateListener {
                this@CircularProgressView.progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun setProgColor(@ColorRes colorRes: Int) {
        applyColor(ContextCompat.getColor(context, colorRes))
        invalidate()
    }

    private fun applyColor(color: Int) {
        progPaint.color = color
        // Keeps the colour's RGB and sets alpha to 0x33, so 0xFF7563E9 gives a back ring of
        // 0x337563E9.
        backPaint.color = (color and 0x00FFFFFF) or 0x33000000
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val half = strokeWidth / 2
        oval.set(paddingLeft + half, paddingTop + half, width - paddingRight - half, height - paddingBottom - half)
        canvas.drawArc(oval, 0f, 360f, false, backPaint)
        // Start angle -90 is twelve o'clock; progress 25 sweeps 90 degrees.
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, progPaint)
    }
}
