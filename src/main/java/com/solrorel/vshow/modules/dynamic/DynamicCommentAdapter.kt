/*
 * Shows one Dynamic as a header row at adapter position 0, followed by its top-level comments at
 * positions 1 through n, which map to commentList[position - 1]. Callers feed data through
 * setDynamic to replace everything, addAll to append a page, addComment to add a new comment or
 * reply, and updateDynamic to refresh only the header. Each of these keeps the string
 * comment_count in step and issues matching notify calls. Comment rows handle the translation
 * toggle, replying through DynamicDetailActivity, and a bottom-sheet menu for copy, delete or
 * report; deleting posts to the server before the row is removed.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.Dynamic.Comment
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.TranslateUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog

class DynamicCommentAdapter(private val activity: RootActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * While this is null, getItemCount returns 0, so nothing shows until setDynamic or addAll has
     * run.
     */
    private var dynamic: Dynamic? = null
    /**
     * Holds only top-level comments; replies stay inside each comment's child_list and are drawn
     * by a nested adapter.
     */
    private val commentList = ArrayList<Comment>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            // The parent cast relies on this adapter being attached to a RecyclerView, which is
            // handed to the header holder.
            return DynamicViewHolder(activity, parent as RecyclerView, LayoutInflater.from(activity).inflate(R.layout.item_dynamic, parent, false))
        }
        return CommentViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_commemt, parent, false))
    }

    override fun getItemCount(): Int {
        // Example: a dynamic with 3 comments gives 4 rows, and no dynamic gives 0 rows even if
        // commentList still has entries.
        if (dynamic != null) {
            if (commentList.isNotEmpty()) return 1 + commentList.size
            return 1
        }
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DynamicViewHolder -> {
                // Press effects are added on every header bind and removed again in
                // onViewRecycled.
                PressEffectUtil.addPressEffect(holder.avatar, holder.itemDynamicFollow, holder.itemDynamicVideo, holder.itemDynamicLikeText, holder.itemDynamicCommentText, holder.itemDynamicTranslate)
                holder.setData(dynamic!!)
                holder.itemDynamicLine.visibility = if (activity is DynamicDetailActivity) View.GONE else View.VISIBLE
            }
            is CommentViewHolder -> {
                // Skips the header row, so adapter position 3 reads commentList[2].
                val commmentPosition = position - 1
                val comment = commentList[commmentPosition]
                val avatar = comment.created_by_user.avatar
                ImageLoader.displayImage(activity, avatar, holder.avatar, 168, 168)
                holder.nickname.text = comment.created_by_user.nickname
                holder.time.text = comment.created_at_text
                // The tag records which comment this holder shows, so a late asynchronous
                // translation is dropped if the holder has since been rebound to another comment.
                holder.content.tag = comment
                if (comment.is_translate) {
                    TranslateUtil.translate(comment.content) {
                        if (holder.content.tag === comment) holder.content.text = it
                    }
                } else holder.content.text = comment.content

                // The translate button appears only on other users' comments whose text
                // TranslateUtil reports as needing translation.
                holder.translate.visibility = if (comment.created_by_user.uid != PreferencesManager.uid && TranslateUtil.isNeedTranslate(comment.content)) View.VISIBLE else View.GONE
                holder.translate.text = activity.getString(if (comment.is_translate) R.string.original_text else R.string.translate)

                holder.translate.onClick {
                    // The toggle is stored on the model, so the chosen state survives scrolling
                    // and rebinding.
                    if (!comment.is_translate) {
                        TranslateUtil.translate(comment.content) {
                            if (holder.content.tag === comment) holder.content.text = it
                        }
                        comment.is_translate = true
                    } else {
                        holder.content.text = comment.content
                        comment.is_translate = false
                    }
                    holder.translate.text = activity.getString(if (comment.is_translate) R.string.original_text else R.string.translate)
                }
                // The cast assumes the host is DynamicDetailActivity; the index passed is the
                // commentList index that addComment later receives as replyCommentPosition.
                holder.content.onClick {
                    (activity as DynamicDetailActivity).reply(comment.created_by_user, comment.id, commmentPosition)
                }
                holder.content.setOnLongClickListener {
                    // Passes the adapter position, header included; more() subtracts 1 to reach
                    // the list index.
                    more(comment.created_by_user.uid, comment.id, comment.content, position)
                    true
                }

                holder.avatar.onClick {
                    HomePageActivity.to(activity, comment.created_by_user.uid)
                }
                holder.more.onClick {
                    more(comment.created_by_user.uid, comment.id, comment.content, position)
                }
                // A fresh layout manager and CommentReplyAdapter are built on each bind. Nested
                // scrolling is off so the reply list moves with the outer list.
                if (!comment.child_list.isNullOrEmpty()) {
                    holder.replyList.visibility = View.VISIBLE
                    holder.replyList.layoutManager = LinearLayoutManager(activity)
                    holder.replyList.isNestedScrollingEnabled = false
                    val replyAdpter = CommentReplyAdapter(activity, commmentPosition, comment.id, dynamic!!.id)
                    holder.replyList.adapter = replyAdpter
                    replyAdpter.addAll(comment.child_list)
                } else {
                    holder.replyList.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Balances the addPressEffect call made when the header was bound.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is DynamicViewHolder) {
            PressEffectUtil.removePressEffect(holder.avatar, holder.itemDynamicFollow, holder.itemDynamicVideo, holder.itemDynamicLikeText, holder.itemDynamicCommentText, holder.itemDynamicTranslate)
        }
        super.onViewRecycled(holder)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    /**
     * Replaces all comments and redraws the whole list.
     */
    fun setDynamic(dynamic: Dynamic) {
        this.dynamic = dynamic
        commentList.clear()
        if (!dynamic.comment_list.isNullOrEmpty()) commentList.addAll(dynamic.comment_list)
        notifyDataSetChanged()
    }

    fun addAll(dynamic: Dynamic) {
        // Captured before the new comments are added, so the insert starts after the old last row.
        // Example: header plus 5 comments gives count 6; a page of 10 then inserts rows 6 to 15.
        val count = itemCount
        this.dynamic = dynamic
        if (!dynamic.comment_list.isNullOrEmpty()) commentList.addAll(dynamic.comment_list)
        notifyItemChanged(0)
        notifyItemRangeInserted(count, dynamic.comment_list?.size ?: 0)
    }

    fun addComment(data: Comment, isChild: Boolean, replyCommentPosition: Int) {
        // comment_count is kept as a string, so it is parsed, incremented and written back; the
        // header is refreshed at the end of this method.
        dynamic!!.comment_count = (dynamic!!.comment_count.toInt() + 1).toString()
        if (isChild) {
            // A reply goes onto its parent's child_list, which is created if null, and the parent
            // row at replyCommentPosition + 1 is rebound.
            if (commentList[replyCommentPosition].child_list == null) commentList[replyCommentPosition].child_list = ArrayList()
            commentList[replyCommentPosition].child_list.add(data)
            notifyItemChanged(replyCommentPosition + 1)
        } else {
            // New top-level comments go first, at row 1. The range change rebinds the rows below
            // so their captured positions and indices move down by one.
            commentList.add(0, data)
            notifyItemInserted(1)
            notifyItemRangeChanged(1, itemCount - 1)
        }
        notifyItemChanged(0)
    }


    /**
     * 点赞/评论数等更新后更新信息
     */
    fun updateDynamic(dynamic: Dynamic) {
        this.dynamic = dynamic
        notifyItemChanged(0)
    }

    /**
     * Menu ids are 1 for copy (always offered), 0 for delete on the user's own comment, and 2 for
     * report on anyone else's.
     */
    private fun more(createUserId: Int, commentId: String, content: String, position: Int) {
        val builder = BSheetDialog.Builder(activity)
        builder.addItem(1, R.string.copy)
        if (createUserId == PreferencesManager.uid) {
            builder.addItem(0, R.string.delete)
        } else {
            builder.addItem(2, R.string.report)
        }
        builder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
            override fun onItemClick(id: Int) {
                if (id == 0) {
                    // Deletion needs confirmation; only which == 0 sends the request.
                    SelectDialog.Builder(activity).setMessage(R.string.delete_comment_sure).setListener { which, CTAG ->
                        if (which == 0) {
                            post(activity, "dynamic/delete-comment")
                                .addParam("id", dynamic!!.id)
                                .addParam("comment_id", commentId)
                                .start {
                                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                        // The count drops by the comment plus its replies.
                                        // Example: "10" with a comment holding 2 replies becomes
                                        // 10 - 1 - 2 = 7.
                                        var commentCount = dynamic!!.comment_count.toInt() - 1
                                        val list = commentList[position - 1].child_list
                                        // replies are removed together with the comment
                                        if (!list.isNullOrEmpty()) {
                                            commentCount -= list.size
                                        }
                                        dynamic!!.comment_count = commentCount.toString()
                                        // position is an adapter position, so the list index is
                                        // position - 1. Rows after it are rebound so their click
                                        // handlers get shifted positions.
                                        commentList.removeAt(position - 1)
                                        notifyItemChanged(0)
                                        notifyItemRemoved(position)
                                        notifyItemRangeChanged(position, itemCount - position)
                                        // Passes the dynamic id on to DynamicManager once the
                                        // local list and count are updated.
                                        DynamicManager.updateDynamic(activity, dynamic!!.id)
                                    }
                                }
                        }
                    }.build().show()
                } else if (id == 1) {
                    OtherUtil.copyToClipboard(activity, content)
                } else if (id == 2) {
                    ReportActivity.to(activity, "dynamic-comment", commentId, createUserId)
                }
            }
        }).build().show()
    }

    /**
     * Finds the row's views once per holder. Press effects are attached here, at creation, rather
     * than on every bind as the header does.
     */
    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: RoundImageView = itemView.findViewById(R.id.itemCommentAvatar)
        val nickname: TextView = itemView.findViewById(R.id.itemCommentNickname)
        val time: TextView = itemView.findViewById(R.id.itemCommentTime)
        val more: ImageView = itemView.findViewById(R.id.itemCommentMore)
        val content: TextView = itemView.findViewById(R.id.itemCommentContent)
        val translate: TextView = itemView.findViewById(R.id.itemCommentTranslate)
        val replyList: RecyclerView = itemView.findViewById(R.id.itemCommentReplyList)

        init {
            PressEffectUtil.addPressEffect(avatar, more, translate)
        }
    }
}
