package com.solrorel.vshow.modules.user

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing of the SVIP dialog's term grid: every side of a term gets [itemPadding], so two
 * neighbouring terms sit twice that apart.
 */
class InitViewItemDecoration(private val itemPadding: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(itemPadding, itemPadding, itemPadding, itemPadding)
    }
}
