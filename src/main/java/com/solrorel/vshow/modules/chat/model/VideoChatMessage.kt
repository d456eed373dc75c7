/*
 * Draws a video-chat message into a chat row. The side is chosen by comparing the sender uid with
 * the logged-in uid, and a fixed icon is placed beside the text. An optional desc, parsed from the
 * message's JSON, fills an extra label. The summary is the plain content, and repeat and save do
 * nothing.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.model.MsgData
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.ScreenUtil

/**
 * Description: 视频聊点数有关的消息
 */
class VideoChatMessage(chatMessage: ChatMessageBean) : Message() {

    init {
        message = chatMessage
    }

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        val holder = viewHolder as ChatViewHolder
        // Either side uses this one drawable; setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, draws nothing unless bounds are set first.
        val drawable = activity.getDrawable(R.drawable.sp_icon)!!
        drawable.setBounds(0, 0, ScreenUtil.dp2px(18), ScreenUtil.dp2px(14))
        // Messages sent by the current user go on the right with the icon trailing; all others go
        // on the left with the icon leading.
        if (message!!.fromUid == PreferencesManager.uid) {
            holder.chatRightText.visibility = View.VISIBLE
            holder.chatRightText.text = message!!.content
            holder.chatRightText.setCompoundDrawables(null, null, drawable, null)
            holder.chatRightText.compoundDrawablePadding = ScreenUtil.dp2px(6)
            // The desc label is shown only when json is non-empty and parses to a non-empty desc;
            // otherwise its visibility is not touched here.
            if (! TextUtils.isEmpty(message!!.json)) {
                val data = JSONUtil.fromJSON(message!!.json, MsgData::class.java)
                if (!TextUtils.isEmpty(data.desc)) {
                    holder.itemChatRightVideoCoin.visibility = View.VISIBLE
                    holder.itemChatRightVideoCoin.text = data.desc
                }
            }
        } else {
            holder.chatLeftTextLayout.visibility = View.VISIBLE
            // The divider and translation views are hidden, leaving only the text in the left
            // layout.
            holder.chatLeftLine.visibility = View.GONE
            holder.chatLeftTranslation.visibility = View.GONE
            holder.chatLeftText.text = message!!.content
            holder.chatLeftText.setCompoundDrawables(drawable, null, null, null)
            holder.chatLeftText.compoundDrawablePadding = ScreenUtil.dp2px(6)
            if (! TextUtils.isEmpty(message!!.json)) {
                val data = JSONUtil.fromJSON(message!!.json, MsgData::class.java)
                if (!TextUtils.isEmpty(data.desc)) {
                    holder.itemChatLeftGiftCoin.visibility = View.VISIBLE
                    holder.itemChatLeftGiftCoin.text = data.desc
                }
            }
        }
    }

    override fun getSummary(): String {
        // The preview is the raw content only; the icon has no text form.
        return message!!.content
    }

    override fun repeat(activity: Activity) {

    }

    override fun save() {

    }
}
