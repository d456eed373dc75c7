package com.solrorel.vshow.modules.user

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.util.ScreenUtil

/**
 * Spacing of a VIP page's list (header, then privileges): a 16dp gap below the last row, so the
 * list does not end flush against the open button.
 */
class RecyclerViewItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position == state.itemCount - 1) {
            outRect.bottom = ScreenUtil.dp2px(16)
        }
    }
}
