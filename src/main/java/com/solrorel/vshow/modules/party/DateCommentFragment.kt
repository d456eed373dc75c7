/*
 * Shows a paged list of comments on one date, loaded from "dynamic/view" by date id and page
 * number. From each comment the user can reply, open the author's page, copy, report or delete it.
 * The list view's load-status callbacks drive every fetch. A refresh or the fast-scroll-to-top
 * completion resets page to 1, and load-more increments it. Each successful response replaces or
 * extends commentList, which the inner adapter reads directly. onLazyLoad must set dateId from the
 * arguments before any request carries the right id.
 */
package com.solrorel.vshow.modules.party

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.modules.dynamic.CommentReplyAdapter
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

class DateCommentFragment : BaseFragment() {
    override val layoutId: Int
        get() = R.layout.fragment_date_signup

    /**
     * Shared with the adapter. Page 1 replaces its contents and later pages append to it.
     */
    val commentList = arrayListOf<Dynamic.Comment>()

    private lateinit var commentAdapter: DateCommentAdapter
    /**
     * A 1-based page that is moved forward before a load-more request is sent and moved back again
     * if that request fails.
     */
    private var page: Int = 1

    /**
     * Stays empty until onLazyLoad reads it from the arguments, and refresh does nothing while it
     * is empty.
     */
    var dateId: String = ""

    override fun initView() {
        requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).isFocusableInTouchMode = false
        (requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Load-more increments page before fetching, so the request asks for the next page rather
        // than the one already shown.
        requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).setOnLoadStatusChangedListener { loadStatus ->
            if (loadStatus == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            }

            if (loadStatus == LoadStatus.STATUS_LOADING_MORE) {
                page++
                getDataFromServer()
            }
        }
        // When a scroll to the top finishes, the list is marked as refreshing and reloads from
        // page 1. onLazyLoad and refresh start their reload this way.
        requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).setFastScrollToTopCompleteListener {
            page = 1
            requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).loadStatus = LoadStatus.STATUS_REFRESHING
            getDataFromServer()
        }
        commentAdapter = DateCommentAdapter()
        requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).adapter = commentAdapter
    }

    override fun onLazyLoad() {
        // arguments!! throws if the fragment was created without a bundle. A missing key keeps the
        // current dateId as the default.
        dateId = arguments!!.getString("dateId", dateId)
        requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).fastScrollToTop()
    }

    fun refresh() {
        if (dateId.isNotEmpty()) {
            requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).fastScrollToTop()
        }
    }

    /**
     * Pull-to-refresh is enabled only when range is exactly 0f, so a range of 0.5f disables it.
     * Exceptions are swallowed, including the one requireView throws when no view exists yet.
     */
    fun onRangeChanged(range: Float) {
        try {
            requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).setEnablePullToRefresh(range == 0f)
        } catch (t: Throwable) {
        }
    }

    private fun getDataFromServer() {
        if (page == 1) {
            requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).emptyText = ""
        }

        // Captured so the callback can compare it with page. For example, a load-more for page 3
        // followed by a refresh leaves page at 1, so the late page-3 result is ignored.
        val requestPage = page
        post("dynamic/view")
                .addParam("id", dateId)
                .addParam("page", page)
                .start(DynamicDetail::class.java) {
                    // requireView would throw once the fragment is detached, so the callback
                    // returns first.
                    if (!isAdded) return@start
                    // A response for a page that a later refresh has replaced is dropped.
                    if (requestPage != page) return@start

                    var loadStatus = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // The old list is cleared only on success, so a failed refresh keeps the
                        // previous comments visible.
                        if (page == 1) commentList.clear()

                        // A null or empty page means there is nothing more to load.
                        if (it.data.comment_list == null || it.data.comment_list.isEmpty()) {
                            if (page == 1) {
                                requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).emptyText = ""
                            }
                            loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            // Drops comments already present (by the Comment type's equality), for
                            // example ones that shifted onto the next page between requests.
                            commentList.addAll(it.data.comment_list.filter { comment ->
                                !commentList.contains(comment)
                            })
                        }

                        commentAdapter.notifyDataSetChanged()
                    } else {
                        // Rolls back a failed load-more so the next attempt asks for the same
                        // page. Page 3 failing returns page to 2, and the next load-more asks for
                        // 3 again. Page 1 is never decremented.
                        if (page > 1) {
                            page--
                        }
                        loadStatus = LoadStatus.STATUS_LOAD_FAILED
                    }

                    // Applied in every branch, so the list leaves its refreshing or loading-more
                    // state whatever the result.
                    requireView().findViewById<RecyclerView2>(R.id.dateSignUpList).loadStatus = loadStatus
                }
    }

    /**
     * Reads commentList directly, so every change to the list must be followed by a notify call.
     */
    inner class DateCommentAdapter : RecyclerView.Adapter<DateCommentViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(activity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateCommentViewHolder {
            val view = inflater.inflate(R.layout.item_date_commemt, parent, false)
            return DateCommentViewHolder(view)
        }

        override fun getItemCount(): Int {
            return commentList.size
        }

        override fun onBindViewHolder(holder: DateCommentViewHolder, position: Int) {
            val comment = commentList[position]

            PressEffectUtil.addPressEffect(holder.avatar, holder.more)

            // The avatar is loaded at 168 by 168.
            ImageLoader.displayImage(this@DateCommentFragment, comment.created_by_user.avatar, holder.avatar, 168, 168)
            holder.nickname.text = comment.created_by_user.nickname
            holder.time.text = comment.created_at_text
            holder.content.text = comment.content

            // Assumes the hosting activity is a DateDetailActivity, since the cast throws
            // otherwise.
            holder.content.onClick {
                (activity as DateDetailActivity).reply(comment.created_by_user, comment.id, position)
            }
            // Returning true consumes the long press so no click follows it.
            holder.content.setOnLongClickListener {
                more(comment.created_by_user.uid, comment.id, comment.content, position)

                true
            }
            holder.avatar.onClick {
                HomePageActivity.to(activity!!, comment.created_by_user.uid)
            }
            holder.more.onClick {
                more(comment.created_by_user.uid, comment.id, comment.content, position)
            }
            // Replies are shown in a nested list whose layout manager and adapter are rebuilt on
            // every bind.
            if (comment.child_list != null && comment.child_list.isNotEmpty()) {
                holder.replyList.visibility = View.VISIBLE

                holder.replyList.layoutManager = LinearLayoutManager(activity)
                holder.replyList.isNestedScrollingEnabled = false
                val adapter = CommentReplyAdapter(activity!!, position - 1, comment.id, "", dateId)
                holder.replyList.adapter = adapter
                adapter.addAll(comment.child_list)
            } else {
                holder.replyList.visibility = View.GONE
            }
        }

        override fun onViewRecycled(holder: DateCommentViewHolder) {
            super.onViewRecycled(holder)

            // Undoes the press effect added in onBindViewHolder, so a recycled view does not carry
            // effects from earlier binds.
            PressEffectUtil.removePressEffect(holder.avatar, holder.more)
        }

        /**
         * Builds a sheet where item 1 (copy) is always present. Item 0 (delete) appears only for
         * the current user's own comment, and item 2 (report) appears otherwise. onItemClick
         * dispatches on these ids.
         */
        fun more(createUserId: Int, commentId: String, content: String, position: Int) {
            BSheetDialog.Builder(activity!!)
                    .addItem(1, R.string.copy)
                    .apply {
                        if (createUserId == PreferencesManager.uid) addItem(0, R.string.delete)
                        else addItem(2, R.string.report)
                    }
                    .setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                        override fun onItemClick(id: Int) {
                            when (id) {
                                // The delete request is sent only when the confirmation dialog
                                // reports index 0.
                                0 -> SelectDialog.Builder(activity!!)
                                        .setMessage(R.string.delete_comment_sure)
                                        .setListener { index, click ->
                                            if (index == 0) post("dynamic/delete-comment")
                                                    .addParam("id", dateId)
                                                    .addParam("comment_id", commentId)
                                                    .start {
                                                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                                            // position was captured at bind time. Removing the
                                                            // row and rebinding the rows after it gives those
                                                            // rows their new positions. For example, deleting
                                                            // position 2 of 5 leaves 4 items and rebinds
                                                            // positions 2 and 3.
                                                            commentList.removeAt(position)
                                                            notifyItemRemoved(position)
                                                            notifyItemRangeChanged(position, itemCount - position)

                                                            // Both managers are told about the change to this
                                                            // date after the deletion succeeds.
                                                            DateManager.updateDynamic(activity!!, dateId)
                                                            DynamicManager.updateDynamic(activity!!, dateId)
                                                        }
                                                    }
                                        }
                                        .build()
                                        .show()
                                1 -> OtherUtil.copyToClipboard(activity!!, content)
                                2 -> ReportActivity.to(activity!!, "dynamic-comment", commentId, createUserId)
                            }
                        }
                    })
                    .build()
                    .show()
        }
    }

    /**
     * Looks up each child view once. The !! makes creation fail at once if the item layout lacks
     * one of these ids.
     */
    inner class DateCommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar = itemView.findViewById<RoundImageView>(R.id.itemCommentAvatar)!!
        val nickname = itemView.findViewById<TextView>(R.id.itemCommentNickname)!!
        val time = itemView.findViewById<TextView>(R.id.itemCommentTime)!!
        val more = itemView.findViewById<ImageView>(R.id.itemCommentMore)!!
        val content = itemView.findViewById<TextView>(R.id.itemCommentContent)!!
        val replyList = itemView.findViewById<RecyclerView>(R.id.itemCommentReplyList)!!
    }
}
