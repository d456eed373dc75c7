/*
 * Shows one moment as a header row at adapter position 0, followed by its comments, in a
 * RecyclerView. setDynamic replaces the moment and its comments, addAll appends more comments,
 * addComment puts a new comment at the top and updateDynamic refreshes only the header. Comment
 * index i always sits at adapter position i + 1, so every list change is paired with notifications
 * shifted by one. Each comment row can switch between original and translated text. A bottom sheet
 * on each row offers copy, plus delete for the user's own comments or report for other users'
 * comments.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.Dynamic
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

/**
 * The activity is used to inflate rows, resolve strings, show dialogs and open other screens.
 */
class MomentCommentAdapter(val activity: RootActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Comments in display order, so commentList[i] is drawn at adapter position i + 1.
     */
    val commentList = ArrayList<Dynamic.Comment>()

    /**
     * Stays null until setDynamic, addAll or updateDynamic is called. While it is null
     * getItemCount returns 0, so the header bind never reaches its !! accesses.
     */
    private var dynamic: Dynamic? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 comes from getItemViewType only for position 0 once a moment is set.
        return if (viewType == 0) {
            MomentDetailViewHolder(
                LayoutInflater.from(activity).inflate(R.layout.layout_moment_detail, parent, false)
            )
        } else {
            CommentViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_commemt, parent, false))
        }
    }

    // The moment detail header takes position 0, comments follow it
    override fun getItemCount(): Int {
        // With 3 comments this gives 4 rows, and with no comments it gives 1 row, the header
        // alone.
        return if (dynamic != null) {
            1 + when {
                commentList.isEmpty() -> {
                    0
                }
                else -> {
                    commentList.size
                }
            }
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MomentDetailViewHolder) {
            holder.momentTheme.text =
                if (dynamic!!.topic_list.isNotEmpty()) dynamic!!.topic_list[0].topic_name else ""
            holder.momentUserNickname.text = dynamic!!.created_by_user.nickname
            holder.momentUserCreateTime.text = dynamic!!.created_at_text
            holder.momentContent.text = dynamic!!.content
            holder.momentCount.text = activity.getString(R.string.get_blessing, dynamic!!.comment_count)
        } else if (holder is CommentViewHolder) {
            // Subtracting 1 skips the header, so position 3 binds commentList[2].
            val comment = commentList[position - 1]

            ImageLoader.displayImage(activity, comment.created_by_user.avatar, holder.avatar, 168, 168)
            holder.nickname.text = comment.created_by_user.nickname
            holder.time.text = comment.created_at_text

            // The tag records which comment this recycled view currently shows. The translate
            // callback checks it by identity, so a late result for a comment that has since been
            // scrolled away is dropped.
            holder.content.tag = comment
            if (comment.is_translate) {
                TranslateUtil.translate(comment.content) {
                    if (holder.content.tag === comment) holder.content.text = it
                }
            } else {
                holder.content.text = comment.content
            }
            // Hidden for the signed-in user's own comments and for text that TranslateUtil says
            // needs no translation.
            holder.translate.visibility =
                if (comment.created_by_user.uid == PreferencesManager.uid || !TranslateUtil.isNeedTranslate(comment.content)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            holder.translate.text =
                activity.getString(if (comment.is_translate) R.string.original_text else R.string.translate)

            // The toggle is stored on the comment model, so a rebind after scrolling restores the
            // same state. Going back to the original text is immediate, while the translation only
            // appears when its callback returns.
            holder.translate.onClick {
                if (!comment.is_translate) {
                    TranslateUtil.translate(comment.content) {
                        if (holder.content.tag === comment) holder.content.text = it
                    }
                    comment.is_translate = true
                } else {
                    holder.content.text = comment.content
                    comment.is_translate = false
                }
                holder.translate.text =
                    activity.getString(if (comment.is_translate) R.string.original_text else R.string.translate)
            }

            holder.content.setOnLongClickListener {
                // The position is captured at bind time and later locates the comment for
                // deletion. Inserts and removals rebind the following rows so this value stays
                // current.
                more(comment.created_by_user.uid, comment.id, comment.content, position)
                true
            }

            holder.avatar.onClick {
                HomePageActivity.to(activity, comment.created_by_user.uid)
            }

            holder.more.onClick {
                more(comment.created_by_user.uid, comment.id, comment.content, position)
            }
            // Replies are never shown by this adapter.
            holder.replyList.visibility = View.GONE

        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (dynamic != null && position == 0) 0 else 1
    }

    /**
     * Use this for the first load or a full reload. It discards every comment held before.
     */
    fun setDynamic(dynamic: Dynamic) {
        this.dynamic = dynamic
        commentList.clear()
        // A null or empty comment_list leaves the list empty, so only the header row shows.
        if (!dynamic.comment_list.isNullOrEmpty()) commentList.addAll(dynamic.comment_list)
        notifyDataSetChanged()
    }

    fun addAll(dynamic: Dynamic) {
        // The start is read before the list grows. For example, a header plus 5 comments gives
        // start 6, and 10 new comments then occupy positions 6 to 15.
        val start = itemCount
        this.dynamic = dynamic
        if (!dynamic.comment_list.isNullOrEmpty()) commentList.addAll(dynamic.comment_list)
        // The header is rebound so that fields from the new moment, such as the comment count,
        // show up.
        notifyItemChanged(0)
        notifyItemRangeInserted(start, dynamic.comment_list?.size ?: 0)
    }

    fun addComment(data: Dynamic.Comment) {
        // comment_count is kept as a string, so it is parsed and written back, for example "7"
        // becomes "8". This needs a moment to be set already and the count to be numeric.
        dynamic!!.comment_count = (dynamic!!.comment_count.toInt() + 1).toString()
        commentList.add(0, data)
        notifyItemInserted(1)
        // Every comment row shifted down by one, so each is rebound to refresh the position its
        // click listeners captured.
        notifyItemRangeChanged(1, itemCount - 1)
        notifyItemChanged(0)
    }

    fun updateDynamic(dynamic: Dynamic) {
        this.dynamic = dynamic
        notifyItemChanged(0)
    }


    /**
     * Item ids map to actions: 0 is delete, 1 is copy and 2 is report. Delete is offered only on
     * the user's own comments and report only on other users' comments.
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
                when (id) {
                    0 -> {
                        SelectDialog.Builder(activity).setMessage(R.string.delete_comment_sure)
                            .setListener { which, _ ->
                                if (which == 0) {
                                    // The local list and count change only when the server replies
                                    // with NO_ERROR. Any other result leaves the rows as they are.
                                    post(activity, "dynamic/delete-comment")
                                        .addParam("id", dynamic!!.id)
                                        .addParam("comment_id", commentId)
                                        .start {
                                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                                dynamic!!.comment_count = (dynamic!!.comment_count.toInt() - 1).toString()
                                                // position is the adapter position from bind time,
                                                // so minus 1 gives the list index. The rows after it
                                                // are then rebound so their captured positions move
                                                // up by one.
                                                commentList.removeAt(position - 1)
                                                notifyItemChanged(0)
                                                notifyItemRemoved(position)
                                                notifyItemRangeChanged(position, itemCount - position)
                                                DynamicManager.updateDynamic(activity, dynamic!!.id)
                                            }
                                        }
                                }
                            }.build().show()
                    }
                    1 -> {
                        OtherUtil.copyToClipboard(activity, content)
                    }
                    2 -> {
                        // The report names the type "dynamic-comment" together with the comment id
                        // and the author's uid.
                        ReportActivity.to(activity, "dynamic-comment", commentId, createUserId)
                    }
                }
            }
        }).build().show()
    }

    /**
     * Header row holder, filled from the moment's topic, author, time, content and comment count.
     */
    private class MomentDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val momentTheme: TextView = itemView.findViewById(R.id.momentTheme)
        val momentUserNickname: TextView = itemView.findViewById(R.id.momentUserNickname)
        val momentUserCreateTime: TextView = itemView.findViewById(R.id.momentUserCreateTime)
        val momentContent: TextView = itemView.findViewById(R.id.momentContent)
        val momentCount: TextView = itemView.findViewById(R.id.momentCount)
    }

    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: RoundImageView = itemView.findViewById(R.id.itemCommentAvatar)
        val nickname: TextView = itemView.findViewById(R.id.itemCommentNickname)
        val time: TextView = itemView.findViewById(R.id.itemCommentTime)
        val more: ImageView = itemView.findViewById(R.id.itemCommentMore)
        val content: TextView = itemView.findViewById(R.id.itemCommentContent)
        val translate: TextView = itemView.findViewById(R.id.itemCommentTranslate)
        val replyList: RecyclerView = itemView.findViewById(R.id.itemCommentReplyList)

        /**
         * The press effect is added once when the holder is created, not on every bind.
         */
        init {
            PressEffectUtil.addPressEffect(avatar, more, translate)
        }
    }
}
