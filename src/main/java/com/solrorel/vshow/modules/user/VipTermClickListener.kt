package com.solrorel.vshow.modules.user

import android.view.View

/**
 * Selects the tapped VIP term (its position is the row's tag) and rebinds the grid to move the
 * highlight; tapping the selected term does nothing.
 */
class VipTermClickListener(private val holder: VIPActivity.VIPTermViewHolder) : (View) -> Unit {
    override fun invoke(view: View) {
        val activity = holder.itemView.context as VIPActivity
        val position = view.tag as Int
        if (position != activity.vipSelectedPosition) {
            activity.vipSelectedPosition = position
            activity.vipTermAdapter.notifyDataSetChanged()
        }
    }
}
