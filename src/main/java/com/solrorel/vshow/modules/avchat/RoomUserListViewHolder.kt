/*
 * Holds one room user item, casting its item view to ImageView to use as the avatar.
 */
package com.solrorel.vshow.modules.avchat

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class RoomUserListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatarView = itemView as ImageView
}
