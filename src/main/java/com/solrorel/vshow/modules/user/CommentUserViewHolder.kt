/*
 * Holder for a user row, giving binding code direct references to the avatar, name, distance,
 * area, age, job, online, favourite, three photo and selection views. Each view is looked up by id
 * once, when the holder is created.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.widgets.RoundImageView

/**
 * findViewById returns a platform type here, so an id missing from the inflated layout yields
 * null. The failure then appears as a NullPointerException at first use, not here.
 */
class CommentUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val itemNearAvatar = itemView.findViewById<RoundImageView>(R.id.itemNearAvatar)
    val itemNearNickname = itemView.findViewById<TextView>(R.id.itemNearNickname)
    val itemNearOldNickname = itemView.findViewById<TextView>(R.id.itemNearOldNickname)
    val itemNearDistance = itemView.findViewById<TextView>(R.id.itemNearDistance)
    val itemNearArea = itemView.findViewById<TextView>(R.id.itemNearArea)
    val itemNearAge = itemView.findViewById<TextView>(R.id.itemNearAge)
    val itemNearJob = itemView.findViewById<TextView>(R.id.itemNearJob)
    val itemNearBaseInfoLayout = itemView.findViewById<LinearLayout>(R.id.itemNearBaseInfoLayout)
    val itemNearOnlineView = itemView.findViewById<TextView>(R.id.itemNearOnlineView)
    val itemNearFav = itemView.findViewById<ImageView>(R.id.itemNearFav)
    val itemNearOnline = itemView.findViewById<View>(R.id.itemNearOnline)
    /**
     * Holds the three photo slots below (One, Two, Third), so the whole group can be hidden at
     * once.
     */
    val itemNearPhotoLayout = itemView.findViewById<LinearLayout>(R.id.itemNearPhotoLayout)
    val itemNearPhotoOne = itemView.findViewById<RoundImageView>(R.id.itemNearPhotoOne)
    val itemNearPhotoTwo = itemView.findViewById<RoundImageView>(R.id.itemNearPhotoTwo)
    val itemNearPhotoThird = itemView.findViewById<RoundImageView>(R.id.itemNearPhotoThird)
    /**
     * A CheckBox, so its checked state stays with the recycled view until binding code resets it.
     */
    val itemNearSel = itemView.findViewById<CheckBox>(R.id.itemNearSel)
}
