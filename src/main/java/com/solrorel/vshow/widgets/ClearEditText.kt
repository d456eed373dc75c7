package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText with a clear button at its end, shown while it has focus and text; a tap on the button
 * empties the text.
 */
class ClearEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {
    private val density = resources.displayMetrics.density
    private val buttonSize = (18 * density).toInt()
    private val buttonMargin = (8 * density).toInt()
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFBBBBBB.toInt() }
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        strokeWidth = 1.5f * density
        strokeCap = Paint.Cap.ROUND
    }

    init {
        // Room for the button, so the text never runs under it.
        setPadding(paddingLeft, paddingTop, paddingRight + buttonSize + buttonMargin, paddingBottom)
    }

    private fun buttonVisible() = isFocused && isEnabled && !text.isNullOrEmpty()

    private fun buttonLeft() = width - paddingRight + buttonMargin / 2f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!buttonVisible()) return
        val radius = buttonSize / 2f
        // The canvas scrolls with the text, so the button is placed against the scroll offset.
        val cx = scrollX + buttonLeft() + radius
        val cy = scrollY + height / 2f
        canvas.drawCircle(cx, cy, radius, circlePaint)
        val arm = radius * 0.45f
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, crossPaint)
        canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, crossPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (buttonVisible() && event.x >= buttonLeft()) {
            if (event.action == MotionEvent.ACTION_UP) {
                setText("")
            }
            return true
        }
        return super.onTouchEvent(event)
    }
}
