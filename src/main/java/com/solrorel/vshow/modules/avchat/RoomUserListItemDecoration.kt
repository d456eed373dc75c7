package com.solrorel.vshow.modules.avchat

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.util.ScreenUtil

/**
 * Spacing between the avatars of the speed-dating room's viewer list (a horizontal list); the
 * first avatar has none before it.
 */
class RoomUserListItemDecoration : RecyclerView.ItemDecoration() {
    private val space = ScreenUtil.dp2px(4)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = space
        }
    }
}
