/*
 * Shows a full-screen activity styled as a dialog that lists recommended users from
 * "user/fate-list" in a three-column grid. recommendUserList is the only shared state: initData
 * fills it and RecommendAdapter reads it by position. Both buttons post to the server and finish
 * the screen only when the request returns NO_ERROR; the back key is ignored, so those buttons are
 * the only way out.
 */
package com.solrorel.vshow.modules.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.TodayRecommendData
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.RoundImageView
import kotlinx.android.synthetic.main.dialog_today_comment.*

class TodayCommentDialog : RootActivity() {
    companion object {
        fun show(context: Context) {
            context.startActivity(Intent(context, TodayCommentDialog::class.java))
        }
    }

    private lateinit var recommendAdapter: RecommendAdapter
    // Holds the grid rows; the adapter reads this list directly by position and size, so it must
    // change only on the main thread and be followed by a notify call.
    private val recommendUserList = ArrayList<TodayRecommendData.Data.TodayRecommendUser>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSwipeBackEnable(false)
        setContentView(R.layout.dialog_today_comment)
        initView()
        initData()

        // Press effects need the inflated views, so they are added after setContentView; onDestroy
        // removes the same two views.
        PressEffectUtil.addPressEffect(todayRecommendChatUpBtn, ll_cancel)
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(todayRecommendChatUpBtn, ll_cancel)
    }

    private fun initView() {
        todayRecommendList.layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        recommendAdapter = RecommendAdapter()
        todayRecommendList.adapter = recommendAdapter
        ll_cancel.onClick { close() }
        todayRecommendChatUpBtn.onClick { chatUp() }
    }

    private fun initData() {
        // On any error code the list is left untouched, so the grid stays empty on a first
        // failure.
        post(this, "user/fate-list").start(TodayRecommendData::class.java) {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                // Clearing before addAll makes a repeated response replace the rows rather than
                // append duplicates.
                recommendUserList.clear()
                recommendUserList.addAll(it.data.list)
                recommendAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun close() {
        // If the request fails the screen stays open and the user can tap again.
        post(this, "user/close-fate").start {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                finishAfterTransition()
            }
        }
    }

    private fun chatUp() {
        post(this, "user/send-fate").start {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                finishAfterTransition()
            }
        }
    }

    // Left empty so the back key does nothing.
    override fun onBackPressed() {}

    private class RecommendViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: RoundImageView = itemView.findViewById(R.id.itemTodayRecommendAvatar)
        val nickname: TextView = itemView.findViewById(R.id.itemTodayRecommendNickname)
    }

    private inner class RecommendAdapter : RecyclerView.Adapter<RecommendViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendViewHolder {
            // attachToRoot is false because RecyclerView attaches item views itself; parent is
            // still passed so the item layout params are resolved.
            return RecommendViewHolder(LayoutInflater.from(this@TodayCommentDialog).inflate(R.layout.item_today_recommend, parent, false))
        }

        override fun onBindViewHolder(holder: RecommendViewHolder, position: Int) {
            val user = recommendUserList[position]
            // The image is loaded at a fixed 168 by 168 size for every cell.
            ImageLoader.displayImage(this@TodayCommentDialog, user.avatar, holder.avatar, 168, 168)
            holder.nickname.text = user.nickname
        }

        override fun getItemCount(): Int {
            return recommendUserList.size
        }
    }
}
