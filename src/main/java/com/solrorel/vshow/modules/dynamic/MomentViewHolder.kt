/*
 * Holds the views of one moment list item, looked up once when the holder is created, so binding
 * code can set the cover, text, avatar, nickname, count and status without repeated findViewById
 * calls.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.widgets.RoundImageView

class MomentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val itemMomentCover: ImageView = itemView.findViewById(R.id.itemMomentCover)
    val itemMomentContent: TextView = itemView.findViewById(R.id.itemMomentContent)
    val itemMomentAvatar: RoundImageView = itemView.findViewById(R.id.itemMomentAvatar)
    val itemMomentNickname: TextView = itemView.findViewById(R.id.itemMomentNickname)
    val itemMomentCount: TextView = itemView.findViewById(R.id.itemMomentCount)
    val itemMomentStatus: TextView = itemView.findViewById(R.id.itemMomentStatus)
    /**
     * Applied once at creation rather than on each bind, so a recycled holder keeps it unless
     * binding code changes it.
     */
    init {
        itemMomentCount.typeface = FontsUtil.centuryGothicRegular
    }
}
