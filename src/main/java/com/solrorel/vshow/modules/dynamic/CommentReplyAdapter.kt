/*
 * A RecyclerView adapter for the replies under one comment, filled by addAll. Each row shows
 * "sender: content", or "sender <reply word> recipient: content" when the reply targets another
 * user, with purple spans over the names. Tapping someone else's reply asks the host activity to
 * start a reply to that user, using the parent comment id and commentPos. A long press opens a
 * bottom sheet offering copy, plus delete for the user's own replies or report for others'. A
 * confirmed delete posts to the server and removes the row only on success.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.modules.party.DateDetailActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.SpannableStringUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.SelectDialog
import java.util.ArrayList

/**
 * dynamicId and dateId identify the item the comment belongs to; deletion sends dateId only when
 * dynamicId is empty.
 */
class CommentReplyAdapter(private val context: Context, private val commentPos: Int, private val parentCommentId: String, private val dynamicId: String, private val dateId: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced wholesale by addAll; deletions remove entries from whatever list was passed in
     * there.
     */
    private var replyList: ArrayList<Dynamic.Comment> = arrayListOf()

    /**
     * Leaves dateId empty, so deletion always sends dynamicId.
     */
    constructor(context: Context, commentPos: Int, parentCommentId: String, dynamicId: String) : this(context, commentPos, parentCommentId, dynamicId, "")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return ReplyViewHolder(layoutInflater.inflate(R.layout.item_reply, parent, false))
    }

    private class ReplyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val replyContent: TextView = itemView.findViewById(R.id.itemReplyContent)

    }

    override fun getItemCount(): Int = replyList.count()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val reply = replyList[position]
        // A reply with no recipient, or one addressed to its own author, is shown without the
        // "reply to" part.
        if(reply.to_user == null || reply.to_user!!.uid == reply.created_by_user.uid){
            val replyContent = reply.created_by_user.nickname + ": " + reply.content
            val spannable = SpannableStringUtil.makeSpannableStringTags(context, replyContent, 0.4f, DynamicDrawableSpan.ALIGN_BOTTOM)
            // The range nickname length + 1 covers the name and its colon, e.g. "Ann: hi" colors
            // indices 0 to 4, which is "Ann:".
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.purple_text_color)), 0, reply.created_by_user.nickname.count() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, reply.created_by_user.nickname.count() +1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            (holder as ReplyViewHolder).replyContent.text = spannable
        }else{
            val replyText = context.resources.getString(R.string.reply)
            val replyContent = reply.created_by_user.nickname + " " + replyText + " " + reply.to_user!!.nickname + ": " + reply.content
            val spannable = SpannableStringUtil.makeSpannableStringTags(context, replyContent, 0.4f, DynamicDrawableSpan.ALIGN_BOTTOM)

            // The sender's name is colored but left in normal weight, without the colon.
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.purple_text_color)), 0, reply.created_by_user.nickname.count(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.NORMAL), 0, reply.created_by_user.nickname.count(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // The recipient starts after the sender's name, the reply word and two spaces. For
            // example, with sender "Ann" (3), a 5-character reply word and recipient "Bob" (3),
            // the span runs from 3+5+2=10 to 14, covering "Bob:".
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.purple_text_color)),
                    reply.created_by_user.nickname.count() + replyText.count() + 2,
                    reply.created_by_user.nickname.count() + replyText.count() + 2 + reply.to_user!!.nickname.count() + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.NORMAL),
                    reply.created_by_user.nickname.count() + replyText.count() + 2,
                    reply.created_by_user.nickname.count() + replyText.count() + 2 + reply.to_user!!.nickname.count() + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Covers the recipient's name without the colon (10 to 13 in the example above).
            // updateDrawState keeps it purple and removes the link underline.
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {

                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.setColor(ContextCompat.getColor(context, R.color.purple_text_color))
                    ds.isUnderlineText = false
                }
            }, reply.created_by_user.nickname.count() + replyText.count() + 2, reply.created_by_user.nickname.count() + replyText.count() + 2 + reply.to_user!!.nickname.count(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            (holder as ReplyViewHolder).replyContent.text = spannable
        }

        (holder as ReplyViewHolder).replyContent.onClick{
            // Replies go only to other users' replies, and only when the context is one of the two
            // detail activities; any other context ignores the tap.
            if(reply.created_by_user.uid != PreferencesManager.uid) {
                if (context is DynamicDetailActivity) {
                    context.reply(reply.created_by_user, parentCommentId, commentPos)
                }else if (context is DateDetailActivity) {
                    context.reply(reply.created_by_user, parentCommentId, commentPos)
                }
            }
        }

        (holder as ReplyViewHolder).replyContent.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // position is the one captured when this row was bound.
                more(position, reply.created_by_user.uid,reply.id, reply.content)
                return true
            }
        })
    }

    /**
     * Keeps the caller's list reference and rebinds every row.
     */
    fun addAll(list: ArrayList<Dynamic.Comment>) {
        replyList = list
        notifyDataSetChanged()
    }

    /**
     * Sheet item ids: 1 is copy, 0 is delete (own replies only) and 2 is report (other users'
     * replies only).
     */
    private fun more(position: Int, replyCreateUid: Int, replyId: String, content: String) {
        val bsDialog = BSheetDialog.Builder(context)
        bsDialog.addItem(1, R.string.copy)
        if(replyCreateUid == PreferencesManager.uid){
            bsDialog.addItem(0, R.string.delete)
        }else{
            bsDialog.addItem(2, R.string.report)
        }
        bsDialog.setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
            override fun onItemClick(id: Int) {
                when (id) {
                    0 -> {
                        // Only a confirmation with which == 0 sends the delete request.
                        SelectDialog.Builder(context).setMessage(R.string.delete_comment_sure).setListener { which: Int, _: Boolean ->
                            if (which == 0) {
                                // The context must be a RootActivity, otherwise this cast throws.
                                post(context as RootActivity,"dynamic/delete-comment")
                                        .addParam("id", if(dynamicId.isEmpty()) dateId else dynamicId)
                                        .addParam("comment_id", replyList[position].id)
                                        .start {
                                            // After a successful delete, the rows from position
                                            // onward are rebound so their captured positions shift
                                            // down. For example, removing row 1 of 5 leaves 4
                                            // items and rebinds rows 1 to 3.
                                            if(it.requestErrorCode == ErrorCode.NO_ERROR){
                                                replyList.removeAt(position)
                                                notifyItemRemoved(position)
                                                notifyItemRangeChanged(position, itemCount - position)
                                            }
                                        }
                            }
                        }.build().show()
                    }
                    1 -> {
                        OtherUtil.copyToClipboard(context, content)
                    }
                    2 -> {
                        // The report is filed under the "dynamic-comment" type, using the reply id
                        // and its author's uid.
                        ReportActivity.to(context, "dynamic-comment", replyId, replyCreateUid)
                    }
                }
            }
        }).build().show()
    }

}
