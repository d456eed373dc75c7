/*
 * Fits a row's job label using the info layout's laid-out width, so its numbers are only useful
 * once that layout has been measured; before then that width is 0.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.model.User
import com.solrorel.vshow.util.ScreenUtil

// Narrows the job label so it fits next to the age and online labels, then shows it
class FansAdapterJobWidthRunnable(private val adapter: FansAndFavActivity.FansAdapter,
                                  private val holder: FansAndFavActivity.FavViewHolder,
                                  private val user: User) : Runnable {
    override fun run() {
        val jobWidth = holder.favOrFansJob.paint.measureText(user.detailData.job) + ScreenUtil.dp2px(16)
        val ageWidth = holder.favOrFansAge.paint.measureText(
                (holder.favOrFansAge.text as String).toString()) + ScreenUtil.dp2px(16)
        val onlineWidth = holder.favOrFansOnlineView.paint.measureText(
                adapter.activity.getString(R.string.online)) + ScreenUtil.dp2px(16)
        // The online label's width is subtracted only when is_online is 1. Example, with dp2px(16)
        // as 32 and dp2px(40) as 80: for layout 400, ageWidth 72, onlineWidth 82 and jobWidth 232,
        // an online user leaves 246, and 246 - 80 = 166 < 232, so the job width becomes 166.
        val remainWidth = (holder.favOrFansBaseInfoLayout.width.toFloat() - ageWidth
                - if (user.is_online != 1) 0f else onlineWidth)

        if (remainWidth - ScreenUtil.dp2px(40) < jobWidth) {
            holder.favOrFansJob.width = (remainWidth - ScreenUtil.dp2px(40)).toInt()
        }
        holder.favOrFansJob.visibility = View.VISIBLE
    }
}
