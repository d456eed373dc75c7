/*
 * Holds the views of one dynamic-post row in a chat list. Each field is looked up once by id when
 * the holder is built, so an adapter can bind data to them without calling findViewById on every
 * rebind.
 */
package com.solrorel.vshow.modules.chat

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView

/**
 * Every field has a non-null type, so the inflated layout must contain all seven ids or
 * construction throws.
 */
class ChatDynamicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemChatDynamicAvatar: RoundImageView = itemView.findViewById(R.id.itemChatDynamicAvatar)
        val itemChatDynamicNickname: TextView = itemView.findViewById(R.id.itemChatDynamicNickname)
        val itemChatDynamicGender: GenderView = itemView.findViewById(R.id.itemChatDynamicGender)
        val itemChatDynamicArea: TextView = itemView.findViewById(R.id.itemChatDynamicArea)
        val itemChatDynamicContent: TextView = itemView.findViewById(R.id.itemChatDynamicContent)
        val itemNearPhotoLayout: LinearLayout = itemView.findViewById(R.id.itemNearPhotoLayout)
        val itemChatDynamicAvatarLayout: ConstraintLayout = itemView.findViewById(R.id.itemChatDynamicAvatarLayout)
}
