/*
 * Fits the job label into the row's base-info layout. It subtracts the age label, the online label
 * when is_online is 1, and fixed padding from the layout's current width. It narrows the job label
 * only when its text would overflow, then shows it.
 */
package com.solrorel.vshow.modules.main

import android.view.View

import com.solrorel.vshow.R
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.user.CommentUserViewHolder
import com.solrorel.vshow.util.ScreenUtil

class NearJobWidthRunnable(
        private val adapter: IndexNewerFragment.NearAdapter,
        private val holder: CommentUserViewHolder,
        private val user: NewUserList.UserInfo
) : Runnable {
    override fun run() {
        val jobWidth = holder.itemNearJob.paint.measureText(user.detailData.job) + ScreenUtil.dp2px(16)
        val ageWidth = holder.itemNearAge.paint.measureText(holder.itemNearAge.text.toString()) + ScreenUtil.dp2px(16)
        val onlineWidth = holder.itemNearOnlineView.paint.measureText(adapter.fragment.activity!!.getString(R.string.online)) + ScreenUtil.dp2px(16)

        // Example: a 600px layout, an 80px age label and a 70px online label, with dp2px(40) at
        // 80px, leave 370px. A 400px job label is then capped to 370px.
        val width = holder.itemNearBaseInfoLayout.width - ageWidth - (if (user.is_online != 1) 0f else onlineWidth) - ScreenUtil.dp2px(40)
        if (width < jobWidth) {
            holder.itemNearJob.width = width.toInt()
        }
        holder.itemNearJob.visibility = View.VISIBLE
    }
}
