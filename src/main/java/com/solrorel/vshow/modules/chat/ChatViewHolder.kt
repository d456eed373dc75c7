/*
 * Caches the views of one chat row for a RecyclerView, looking each one up a single time when the
 * holder is built so that binding code can reuse the stored references on every bind. The row
 * carries a timestamp, a system message line, an open-VIP banner, and two mirrored bubble groups,
 * one on the left and one on the right. Each bubble group has slots for text, image, gift,
 * text-with-gift and voice content, plus a send-failure icon. This file does not decide which of
 * these are visible. It only resolves the views and gives a few numeric labels a fixed typeface.
 */
package com.solrorel.vshow.modules.chat

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.widgets.RoundImageView

/**
 * Holds every view any chat row may need, whatever kind of message the row currently shows. A
 * recycled holder keeps all of these references, so binding code has to reset anything it does not
 * use for the new message.
 */
class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Row-level views that sit outside both bubbles. The property names do not match their layout
     * IDs, for example chatTime is read from R.id.timestamp.
     */
    val chatTime: TextView
    val chatSystem: TextView
    val chatOpenVIPLayout: LinearLayout
    val chatOpenVipDescription: TextView
    val chatOpenVipClick: TextView
    val chatOpenVipImage: ImageView

    /**
     * Left bubble views. The property names mix the chat and itemChat prefixes, but every matching
     * layout ID uses the itemChatLeft prefix.
     */
    val chatLeft: ConstraintLayout
    val chatLeftAvatarLayout: ConstraintLayout
    val chatLeftAvatar: RoundImageView
    val chatLeftTextLayout: LinearLayout
    val chatLeftText: TextView
    val chatLeftLine: View
    val chatLeftTranslation: TextView
    /**
     * Label that only the left bubble has; the right group declares no counterpart.
     */
    val itemChatLeftFrom: TextView
    val chatLeftOpenVIPLayout: ConstraintLayout
    val itemChatLeftOpenVIPCheck: TextView
    val itemChatLeftOpenVIPDes: TextView
    val itemChatLeftOpenVIPImage: ImageView
    val chatLeftImage: RoundImageView
    val itemChatLeftGift: ConstraintLayout
    val itemChatLeftGiftImage: ImageView
    val itemChatLeftGiftName: TextView
    val itemChatLeftGiftCount: TextView
    val itemChatLeftGiftCoin: TextView
    val itemChatLeftTextAndGiftLayout: RelativeLayout
    val itemChatLeftTextAndGiftImg: ImageView
    val itemChatLeftTextAndGiftStatus: ImageView
    /**
     * The left side has a failure icon but, unlike the right side, no sending progress bar.
     */
    val chatLeftSendFail: ImageView
    val chatLeftVoiceLayout: LinearLayout
    val itemChatLeftVoiceDuration: TextView
    val itemChatLeftVoiceImg: ImageView

    /**
     * Right bubble views. Most of them mirror a left-side field with the same role.
     */
    val chatRight: ConstraintLayout
    val chatRightAvatarLayout: ConstraintLayout
    val chatRightAvatar: RoundImageView
    val itemChatRightContent: ConstraintLayout
    val chatRightText: TextView
    val chatRightOpenVIPLayout: ConstraintLayout
    val itemChatRightOpenVIPCheck: TextView
    val itemChatRightOpenVIPDes: TextView
    val itemChatRightOpenVIPImage: ImageView
    val chatRightImage: RoundImageView
    val itemChatRightGift: ConstraintLayout
    val itemChatRightGiftImage: ImageView
    val itemChatRightGiftName: TextView
    val itemChatRightGiftCount: TextView
    val itemChatRightGiftCoin: TextView
    /**
     * Has no left-side counterpart.
     */
    val itemChatRightVideoCoin: TextView
    val chatRightSendFail: ImageView
    val itemChatRightTextAndGiftLayout: RelativeLayout
    val itemChatRightTextAndGiftImg: ImageView
    val itemChatRightTextAndGiftStatus: ImageView
    /**
     * Only the right side declares a sending spinner. It sits alongside chatRightSendFail.
     */
    val chatRightSending: ProgressBar
    /**
     * Received-gift group that exists only on the right side. It is separate from the
     * itemChatRightGift group.
     */
    val itemChatRightReceivedGift: LinearLayout
    val itemChatRightReceivedGiftImage: ImageView
    val itemChatRightReceivedGiftName: TextView
    val chatRightVoiceLayout: LinearLayout
    val itemChatRightVoiceDuration: TextView
    val itemChatRightVoiceImg: ImageView

    /**
     * Each property takes its type from its declaration through findViewById's generic parameter.
     * So every ID must exist in whatever layout is inflated for this holder, with a view of the
     * declared class. A wrong class fails the cast here at construction, not later during binding.
     */
    init {
        // Because the IDs are read from itemView, the row layout must contain the row-level views
        // and both bubble groups together.
        chatTime = itemView.findViewById(R.id.timestamp)
        chatSystem = itemView.findViewById(R.id.systemMessage)
        chatOpenVIPLayout = itemView.findViewById(R.id.openVipLayout)
        chatOpenVipDescription = itemView.findViewById(R.id.openVipDescription)
        chatOpenVipClick = itemView.findViewById(R.id.openVipClick)
        chatOpenVipImage = itemView.findViewById(R.id.openVipImage)

        // Left group lookups, in the same order as the field declarations.
        chatLeft = itemView.findViewById(R.id.itemChatLeft)
        chatLeftAvatarLayout = itemView.findViewById(R.id.itemChatLeftAvatarLayout)
        chatLeftAvatar = itemView.findViewById(R.id.itemChatLeftAvatar)
        chatLeftTextLayout = itemView.findViewById(R.id.itemChatLeftTextLayout)
        chatLeftText = itemView.findViewById(R.id.itemChatLeftText)
        chatLeftLine = itemView.findViewById(R.id.itemChatLeftLine)
        chatLeftTranslation = itemView.findViewById(R.id.itemChatLeftTranslation)
        itemChatLeftFrom = itemView.findViewById(R.id.itemChatLeftFrom)
        chatLeftOpenVIPLayout = itemView.findViewById(R.id.itemChatLeftOpenVIPLayout)
        itemChatLeftOpenVIPCheck = itemView.findViewById(R.id.itemChatLeftOpenVIPCheck)
        itemChatLeftOpenVIPDes = itemView.findViewById(R.id.itemChatLeftOpenVIPDes)
        itemChatLeftOpenVIPImage = itemView.findViewById(R.id.itemChatLeftOpenVIPImage)
        chatLeftImage = itemView.findViewById(R.id.itemChatLeftImage)
        itemChatLeftGift = itemView.findViewById(R.id.itemChatLeftGift)
        itemChatLeftGiftImage = itemView.findViewById(R.id.itemChatLeftGiftImage)
        itemChatLeftGiftName = itemView.findViewById(R.id.itemChatLeftGiftName)
        itemChatLeftGiftCount = itemView.findViewById(R.id.itemChatLeftGiftCount)
        itemChatLeftGiftCoin = itemView.findViewById(R.id.itemChatLeftGiftCoin)
        itemChatLeftTextAndGiftLayout = itemView.findViewById(R.id.itemChatLeftTextAndGiftLayout)
        itemChatLeftTextAndGiftImg = itemView.findViewById(R.id.itemChatLeftTextAndGiftImg)
        itemChatLeftTextAndGiftStatus = itemView.findViewById(R.id.itemChatLeftTextAndGiftStatus)
        chatLeftSendFail = itemView.findViewById(R.id.itemChatLeftSendFail)
        chatLeftVoiceLayout = itemView.findViewById(R.id.itemChatLeftVoiceLayout)
        itemChatLeftVoiceDuration = itemView.findViewById(R.id.itemChatLeftVoiceDuration)
        itemChatLeftVoiceImg = itemView.findViewById(R.id.itemChatLeftVoiceImg)

        // Right group lookups. These include the right-only views: the video coin label, the
        // sending spinner and the received-gift group.
        chatRight = itemView.findViewById(R.id.itemChatRight)
        chatRightAvatarLayout = itemView.findViewById(R.id.itemChatRightAvatarLayout)
        chatRightAvatar = itemView.findViewById(R.id.itemChatRightAvatar)
        itemChatRightContent = itemView.findViewById(R.id.itemChatRightContent)
        chatRightText = itemView.findViewById(R.id.itemChatRightText)
        chatRightOpenVIPLayout = itemView.findViewById(R.id.itemChatRightOpenVIPLayout)
        itemChatRightOpenVIPCheck = itemView.findViewById(R.id.itemChatRightOpenVIPCheck)
        itemChatRightOpenVIPDes = itemView.findViewById(R.id.itemChatRightOpenVIPDes)
        itemChatRightOpenVIPImage = itemView.findViewById(R.id.itemChatRightOpenVIPImage)
        chatRightImage = itemView.findViewById(R.id.itemChatRightImage)
        itemChatRightGift = itemView.findViewById(R.id.itemChatRightGift)
        itemChatRightGiftImage = itemView.findViewById(R.id.itemChatRightGiftImage)
        itemChatRightGiftName = itemView.findViewById(R.id.itemChatRightGiftName)
        itemChatRightGiftCount = itemView.findViewById(R.id.itemChatRightGiftCount)
        itemChatRightGiftCoin = itemView.findViewById(R.id.itemChatRightGiftCoin)
        itemChatRightVideoCoin = itemView.findViewById(R.id.itemChatRightVideoCoin)
        chatRightSendFail = itemView.findViewById(R.id.itemChatRightSendFail)
        itemChatRightTextAndGiftLayout = itemView.findViewById(R.id.itemChatRightTextAndGiftLayout)
        itemChatRightTextAndGiftImg = itemView.findViewById(R.id.itemChatRightTextAndGiftImg)
        itemChatRightTextAndGiftStatus = itemView.findViewById(R.id.itemChatRightTextAndGiftStatus)
        chatRightSending = itemView.findViewById(R.id.itemChatRightSending)
        itemChatRightReceivedGift = itemView.findViewById(R.id.itemChatRightReceivedGift)
        itemChatRightReceivedGiftImage = itemView.findViewById(R.id.itemChatRightReceivedGiftImage)
        itemChatRightReceivedGiftName = itemView.findViewById(R.id.itemChatRightReceivedGiftName)
        chatRightVoiceLayout = itemView.findViewById(R.id.itemChatRightVoiceLayout)
        itemChatRightVoiceDuration = itemView.findViewById(R.id.itemChatRightVoiceDuration)
        itemChatRightVoiceImg = itemView.findViewById(R.id.itemChatRightVoiceImg)

        // Runs after the lookups because it needs the resolved views. It is applied once per
        // holder, not per bind; a typeface stays on a recycled view, so no rebind has to set it
        // again. Only the timestamp and the gift count and coin labels on both sides get this
        // font. Every other text view keeps whatever the layout gives it.
        chatTime.typeface = FontsUtil.centuryGothicRegular
        itemChatLeftGiftCount.typeface = FontsUtil.centuryGothicRegular
        itemChatRightGiftCount.typeface = FontsUtil.centuryGothicRegular
        itemChatLeftGiftCoin.typeface = FontsUtil.centuryGothicRegular
        itemChatRightGiftCoin.typeface = FontsUtil.centuryGothicRegular
    }
}
