package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Wheel picker: a vertical list of texts that snaps to one item between two lines in the middle,
 * with [setOffset] items visible above and below it. The item it settles on is reported to the
 * [OnWheelViewListener].
 */
class WheelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    interface OnWheelViewListener {
        fun onSelected(selectedIndex: Int, item: String)
    }

    private val itemHeight = (40 * resources.displayMetrics.density).toInt()
    private val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val linePaint = Paint().apply {
        color = 0xFF7563E9.toInt()
        strokeWidth = resources.displayMetrics.density
    }
    private var items: List<String> = emptyList()
    private var offset = 1
    private var selectedIndex = 0
    private var listener: OnWheelViewListener? = null
    private var lastScrollY = -1

    /** Checks every 50 ms whether the scroll has stopped, then snaps to the nearest item. */
    private val scrollStopCheck = object : Runnable {
        override fun run() {
            if (scrollY != lastScrollY) {
                lastScrollY = scrollY
                postDelayed(this, 50)
                return
            }
            val remainder = scrollY % itemHeight
            if (remainder == 0) {
                listener?.let { l -> items.getOrNull(selectedIndex)?.let { l.onSelected(selectedIndex, it) } }
            } else {
                val target = scrollY - remainder + if (remainder > itemHeight / 2) itemHeight else 0
                smoothScrollTo(0, target)
                lastScrollY = -1
                postDelayed(this, 50)
            }
        }
    }

    init {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(container)
    }

    /**
     * Number of items shown above and below the selected one.
     */
    fun setOffset(offset: Int) {
        this.offset = offset.coerceAtLeast(0)
        rebuild()
    }

    fun setItems(items: List<String>?) {
        this.items = items ?: emptyList()
        rebuild()
    }

    /**
     * Selects the item at [position] (clamped to the list) without reporting it.
     */
    fun setSeletion(position: Int) {
        selectedIndex = position.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        updateItemStyles()
        post { scrollTo(0, selectedIndex * itemHeight) }
    }

    fun setOnWheelViewListener(listener: OnWheelViewListener) {
        this.listener = listener
    }

    private fun rebuild() {
        container.removeAllViews()
        val rows = List(offset) { "" } + items + List(offset) { "" }
        for (text in rows) {
            container.addView(TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                setSingleLine()
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight))
        }
        selectedIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        updateItemStyles()
        requestLayout()
    }

    private fun updateItemStyles() {
        for (i in 0 until container.childCount) {
            val textView = container.getChildAt(i) as TextView
            val selected = i - offset == selectedIndex
            textView.setTextColor(if (selected) 0xFF7563E9.toInt() else 0xFFBBBBBB.toInt())
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (selected) 18f else 15f)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = itemHeight * (offset * 2 + 1)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val index = ((t + itemHeight / 2) / itemHeight).coerceIn(0, (items.size - 1).coerceAtLeast(0))
        if (index != selectedIndex) {
            selectedIndex = index
            updateItemStyles()
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(scrollStopCheck)
            lastScrollY = -1
            postDelayed(scrollStopCheck, 50)
        }
        return super.onTouchEvent(ev)
    }

    override fun fling(velocityY: Int) {
        // A slower fling, so the wheel can stop on a nearby item.
        super.fling(velocityY / 3)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val top = (scrollY + itemHeight * offset).toFloat()
        val bottom = top + itemHeight
        canvas.drawLine(0f, top, width.toFloat(), top, linePaint)
        canvas.drawLine(0f, bottom, width.toFloat(), bottom, linePaint)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(scrollStopCheck)
        super.onDetachedFromWindow()
    }
}
