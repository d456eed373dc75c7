package com.solrorel.vshow.widgets

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Long-press menu shown as one horizontal row of texts above the pressed view (below it when there
 * is no room above).
 */
class HPopupMenu(private val activity: Activity) {

    interface PopupListListener {
        /**
         * Asked on each long press; false shows no menu.
         */
        fun showPopupList(adapterView: View, contextView: View): Boolean

        fun onPopupListClick(contextView: View, position: Int)
    }

    /**
     * Makes a long press on [anchor] show [items]; the tapped item's position goes to [listener].
     */
    fun bind(anchor: View, items: List<String>, listener: PopupListListener) {
        anchor.setOnLongClickListener { view ->
            val adapterView = view.parent as? View ?: view
            if (items.isNotEmpty() && listener.showPopupList(adapterView, view)) {
                show(view, items, listener)
                true
            } else {
                false
            }
        }
    }

    private fun show(anchor: View, items: List<String>, listener: PopupListListener) {
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                setColor(0xE6333333.toInt())
                cornerRadius = 6 * density
            }
        }
        val popup = PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.isOutsideTouchable = true
        items.forEachIndexed { index, item ->
            if (index > 0) {
                row.addView(View(activity).apply { setBackgroundColor(0x66FFFFFF) },
                    LinearLayout.LayoutParams(density.toInt().coerceAtLeast(1), (16 * density).toInt()).apply {
                        gravity = Gravity.CENTER_VERTICAL
                    })
            }
            row.addView(TextView(activity).apply {
                text = item
                setTextColor(0xFFFFFFFF.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                gravity = Gravity.CENTER
                val h = (14 * density).toInt()
                val v = (8 * density).toInt()
                setPadding(h, v, h, v)
                setOnClickListener {
                    popup.dismiss()
                    listener.onPopupListClick(anchor, index)
                }
            })
        }
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val x = (location[0] + (anchor.width - row.measuredWidth) / 2).coerceAtLeast(0)
        val gap = (4 * density).toInt()
        val above = location[1] - row.measuredHeight - gap
        val y = if (above > 0) above else location[1] + anchor.height + gap
        popup.showAtLocation(anchor, Gravity.TOP or Gravity.START, x, y)
    }
}
