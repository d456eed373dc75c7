/*
 * Stands in for chat messages this client cannot render. Both sides show the localized undefine
 * text in the prompt color, and a tap starts an update check. getSummary returns the same text for
 * previews.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.version.VersionManager

class UndefineMessage : Message {

    /**
     * The wrapped bean's content is never displayed; only its sender decides which side is used.
     */
    constructor(chatMessage: ChatMessageBean) : super() {
        message = chatMessage
    }

    override fun save() {
    }

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        val holder: ChatViewHolder = viewHolder as ChatViewHolder
        if (message!!.fromUid == PreferencesManager.uid) {
            holder.chatRightText.visibility = View.VISIBLE
            holder.chatRightText.setTextColor(activity.resources.getColor(R.color.promptColor))
            holder.chatRightText.text = activity.resources.getString(R.string.undefine)
            holder.chatRightText.setCompoundDrawables(null, null, null, null)
            onClick(holder.chatRightText) {
                VersionManager.checkUpdate(true)
            }
        } else {
            holder.chatLeftTextLayout.visibility = View.VISIBLE
            holder.chatLeftText.visibility = View.VISIBLE
            holder.chatLeftText.setTextColor(activity.resources.getColor(R.color.promptColor))
            holder.chatLeftText.text = activity.resources.getString(R.string.undefine)
            holder.chatLeftText.setCompoundDrawables(null, null, null, null)
            // On the left the tap is bound to the enclosing layout, while on the right it is bound
            // to the text view itself.
            onClick(holder.chatLeftTextLayout) {
                VersionManager.checkUpdate(true)
            }
        }
    }

    override fun repeat(activity: Activity) {
    }

    override fun getSummary(): String {
        return VShowApplication.getInstance().resources.getString(R.string.undefine)
    }
}
