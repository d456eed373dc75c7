/*
 * Drives the comment bar on the date detail screen: it sends a comment or reply, and it clears any
 * pending reply target when the keyboard closes with nothing typed. The reply target lives on the
 * activity in replyCommentId, replyToUser and replyCommentPosition, which this listener reads and
 * resets. A send passes an identity check, posts to comment/create, and only on NO_ERROR refreshes
 * both managers and every DateCommentFragment before resetting the input bar.
 */
package com.solrorel.vshow.modules.party

import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.AddComment
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.CommentInputView

class DateDetailActionListener(private val activity: DateDetailActivity): CommentInputView.OnActionListener {

    override fun onKeyboardShow(keyboardHeight: Int) {

    }

    override fun onKeyboardHide(keyboardHeight: Int) {
        // The reset runs only when the trimmed text is empty, so a half-written reply keeps its
        // target and hint after the keyboard closes.
        if (activity.findViewById<CommentInputView>(R.id.dateDetailComment).inputEdit.text.trim().isEmpty()) {
            activity.replyCommentId = ""
            activity.replyToUser = null
            activity.replyCommentPosition = -1
            activity.findViewById<CommentInputView>(R.id.dateDetailComment).inputEdit.clearFocus()
            activity.findViewById<CommentInputView>(R.id.dateDetailComment).inputEdit.hint = activity.getString(R.string.dynamic_detail_comment_hint)
        }
    }

    override fun onKeyboardHeightChanged(keyboardHeight: Int) {

    }

    override fun onMessageSend(message: String) {
        // Whitespace-only messages return here, before the identity check, so nothing is posted.
        if (message.trim().isEmpty()) {
            return
        }
        UserHelper.checkIdentity(activity) { isGoodIdentity: Boolean ->
            if (isGoodIdentity) {
                val post = activity.post("comment/create")
                        .addParam("created_in", "dynamic")
                        .addParam("created_in_id", activity.dateId)
                        .addParam("content", message)

                // An empty replyCommentId means a top-level comment; only a set id adds parent_id.
                if (activity.replyCommentId.isNotEmpty()) {
                    post.addParam("parent_id", activity.replyCommentId)
                }
                if (activity.replyToUser != null) {
                    post.addParam("to_uid", activity.replyToUser!!.uid)
                }
                // On any error code nothing below runs, so the reply target and hint stay as they
                // were.
                post.start(AddComment::class.java) { response: AddComment ->
                    if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Both managers get the same dateId so each can reload its copy of this
                        // entry.
                        DateManager.updateDynamic(activity, activity.dateId)
                        DynamicManager.updateDynamic(activity, activity.dateId)
                        for (fragment in activity.fragments) {
                            if (fragment is DateCommentFragment) {
                                fragment.refresh()
                            }
                        }
                        // Clears the reply target so the next send is a top-level comment again;
                        // -1 marks no reply position.
                        if (activity.replyCommentId.isNotEmpty() || activity.replyToUser != null) {
                            activity.replyToUser = null
                            activity.replyCommentId = ""
                            activity.replyCommentPosition = -1
                        }
                        activity.findViewById<CommentInputView>(R.id.dateDetailComment).inputEdit.hint = activity.getString(R.string.dynamic_detail_comment_hint)
                        activity.findViewById<CommentInputView>(R.id.dateDetailComment).inputEdit.clearFocus()
                        activity.findViewById<CommentInputView>(R.id.dateDetailComment).hideKeyboard()
                    }
                }
            }

        }
    }

}
