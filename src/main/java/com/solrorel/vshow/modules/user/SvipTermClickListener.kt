package com.solrorel.vshow.modules.user

import android.view.View

/**
 * Selects the tapped SVIP term (its position is the row's tag) and rebinds the grid to move the
 * highlight; tapping the selected term does nothing.
 */
class SvipTermClickListener(private val holder: VIPActivity.SVIPTermViewHolder) : (View) -> Unit {
    override fun invoke(view: View) {
        val activity = holder.itemView.context as VIPActivity
        val position = view.tag as Int
        if (position != activity.svipSelectedPosition) {
            activity.svipSelectedPosition = position
            activity.svipTermAdapter.notifyDataSetChanged()
        }
    }
}
