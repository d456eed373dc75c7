package com.solrorel.vshow.widgets.recyclerview2

import android.view.View
import android.view.ViewGroup

/**
 * A view plugged into [RecyclerView2] as its empty view: it is shown while the list has no items
 * and is told every load status change.
 */
interface IActionView {
    /**
     * Called once when the view is set on the list, with the layout params it is shown with.
     */
    fun onBindToRecyclerView(recyclerView: RecyclerView2, layoutParams: ViewGroup.LayoutParams)

    fun onRecyclerViewLoadStatusChanged(status: LoadStatus)

    fun getView(): View
}
