package com.solrorel.vshow.modules.dynamic

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.util.ScreenUtil

/**
 * Spacing between the cards of the feed's horizontal recommended-user row; the first card has
 * none before it.
 */
class RecommendItemDecoration : RecyclerView.ItemDecoration() {
    private val space = ScreenUtil.dp2px(4)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = space
        }
    }
}
