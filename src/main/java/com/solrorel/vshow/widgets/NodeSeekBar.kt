package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * SeekBar that marks every step of its range with a dot on the track; dots up to the progress are
 * highlighted.
 */
class NodeSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {
    private val nodeRadius = 3 * resources.displayMetrics.density
    private val passedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF7563E9.toInt() }
    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF666666.toInt() }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Too many steps would merge into a line, so dots are drawn only for up to 50 steps.
        if (max <= 0 || max > 50) return
        val trackWidth = width - paddingLeft - paddingRight
        val cy = height / 2f
        for (i in 0..max) {
            if (i == progress) continue
            val cx = paddingLeft + trackWidth * i / max.toFloat()
            canvas.drawCircle(cx, cy, nodeRadius, if (i < progress) passedPaint else restPaint)
        }
    }
}
