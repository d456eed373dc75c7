/*
 * Wraps a ChatMessageBean as a chat Message whose json field is turned into a NoticeText once, at
 * construction. showMessage draws that notice as styled text in the left bubble of a
 * ChatViewHolder, and getSummary returns its formatted string. save and repeat do nothing.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.model.NoticeText
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.util.SpannableStringUtil

class CustomMessage(chatMessage: ChatMessageBean) : Message() {

    private val noticeText: NoticeText

    init {
        message = chatMessage
        // message was assigned just above, so the non-null assertion holds here.
        noticeText = NoticeText(message!!.json)

    }

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        // Any holder that is not a ChatViewHolder throws ClassCastException here.
        val message = viewHolder as ChatViewHolder
        message.chatLeftTextLayout!!.visibility = View.VISIBLE
        message.chatLeftText!!.visibility = View.VISIBLE
        message.chatLeftText!!.text = this.message!!.content

        // RecyclerView reuses holders, so any drawable left by an earlier message is cleared.
        message.chatLeftText!!.setCompoundDrawables(null, null, null, null)

        //设置支持点击
        message.chatLeftText!!.movementMethod = LinkMovementMethod.getInstance()

        val ssb = SpannableStringBuilder()
        val str = SpannableStringUtil.makeSpannableStringTags(activity, noticeText.content, 0.6f, 0)
        ssb.append(str)
        if (noticeText != null) {
            // Replaces the plain content set above with the notice's spannable in colorAccent, or
            // an empty string when that is null.
            message.chatLeftText!!.text = noticeText.getSpannableString(activity, null, R.color.colorAccent) ?: ""
        } else {
            message.chatLeftText!!.text = ssb
        }


    }

    override fun getSummary(): String {
        // Throws NullPointerException if fromateString is null.
        return noticeText.fromateString!!
    }

    override fun save() {

    }

    override fun repeat(activity: Activity){

    }

}
