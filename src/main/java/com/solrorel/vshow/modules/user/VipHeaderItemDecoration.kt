package com.solrorel.vshow.modules.user

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing of the VIP header's term grid: every side of a term gets the page's grid item padding.
 */
class VipHeaderItemDecoration(private val holder: VIPActivity.VIPHeaderViewHolder) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPadding = (holder.itemView.context as VIPActivity).attributes.itemPadding
        outRect.set(itemPadding, itemPadding, itemPadding, itemPadding)
    }
}
