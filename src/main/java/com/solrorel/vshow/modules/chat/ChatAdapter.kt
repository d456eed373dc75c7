/*
 * Shows a chat conversation in a RecyclerView. Each Message in the shared list becomes either a
 * regular chat row or, when its type is "dynamic", one card drawn from the adapter's Dynamic
 * field. Regular rows first hide every sub-view. They then pick the left or right side from the
 * sender and gift flags, attach click and long-press menus, and let Message.showMessage fill the
 * content. Callers change the list through addAll, setData, addData and setDynamicData. Repeated
 * gift updates are batched through a Handler, and a scale-in animation runs on the first row
 * attached after addData.
 */
package com.solrorel.vshow.modules.chat

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.chat.model.ChatMessageBean
import com.solrorel.vshow.modules.chat.model.Message
import com.solrorel.vshow.modules.chat.model.OpenVIPMessage
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.util.DateFormatUtil
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.HPopupMenu
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SpringScaleInterpolator

/**
 * datas is the caller's own ArrayList. It is changed in place, so the caller and the adapter
 * always see the same list.
 */
class ChatAdapter(val activity: Activity, private val datas: ArrayList<Message>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    /**
     * Avatar path used for every left-side row, whatever that row's fromUid is. It is set through
     * setLeftAvatar.
     */
    private var leftAvatar = ""
    private var dynamic: Dynamic? = null
    /**
     * Index where the dynamic placeholder row was inserted, or -1 when there is none.
     */
    private var dynamicPos: Int = -1
    private var addressDrawable: Drawable = activity.resources.getDrawable(R.drawable.icon_dingwei_s)
    /**
     * Set to true only at the end of addData. Every other list change and every animation run set
     * it back to false.
     */
    private var animationPlayable = false
    init {
        // setCompoundDrawables draws with the drawable's current bounds, so without these bounds
        // the location icon would be drawn at zero size.
        addressDrawable.setBounds(0, 0, addressDrawable.intrinsicWidth, addressDrawable.intrinsicHeight)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // The view types come from getItemViewType: 1 is a regular chat row, and any other value
        // is the dynamic card.
        if (viewType == 1) {
            val view = inflater.inflate(R.layout.item_chat, parent, false)
            holder = ChatViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_chat_dynamic, parent, false)
            holder = ChatDynamicViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    override fun getItemViewType(position: Int): Int {
        // Every Message in the list must carry a non-null message, or this and most other methods
        // throw.
        val msg = datas[position].message!!
        return if (msg.type == "dynamic") {
            0
        } else {
            1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChatViewHolder) {
            PressEffectUtil.addPressEffect(
                holder.chatLeftAvatarLayout,
                holder.chatRightAvatarLayout,
                holder.chatOpenVipClick,
                holder.itemChatRightOpenVIPCheck,
                holder.itemChatLeftOpenVIPCheck
            )
            val message = datas[position]
            // The first row always shows the full date. A later row shows its time only when it is
            // at least 60,000 ms after the previous row. For example, 10:00:00 followed by
            // 10:00:59 hides the time, and 10:01:00 shows it through formatChat.
            if (position == 0) {
                holder.chatTime.visibility = View.VISIBLE
                holder.chatTime.text = DateFormatUtil.format(message.message!!.createTime)
            } else {
                var lastPosition = position - 1
                val lastMessage = datas[lastPosition]
                if (message.message!!.createTime - lastMessage.message!!.createTime < 60 * 1000) {
                    holder.chatTime.visibility = View.GONE
                } else {
                    holder.chatTime.visibility = View.VISIBLE
                    holder.chatTime.text = DateFormatUtil.formatChat(message.message!!.createTime)
                }
            }

            // Holders are recycled, so everything is hidden and the text colour is reset before
            // each branch turns on only what it needs.
            holder.chatLeft.visibility = View.GONE
            holder.chatRight.visibility = View.GONE
            holder.chatOpenVIPLayout.visibility = View.GONE
            holder.chatLeftText.setTextColor(ContextCompat.getColor(activity, R.color.white))
            holder.chatRightText.setTextColor(ContextCompat.getColor(activity, R.color.white))
            // system and text_tips rows show only the chatSystem text and skip all side layout.
            if (message.message!!.type != "system" && message.message!!.type != "text_tips") {
                // open_vip rows leave all layout to the message's own showMessage.
                if (message.message!!.type == "open_vip") {
                    message.showMessage(holder, activity)
                } else if (message.message!!.type != "dynamic") {
                    holder.itemChatRightGiftCoin.visibility = View.GONE
                    holder.itemChatLeftGiftCoin.visibility = View.GONE
                    holder.chatSystem.visibility = View.GONE
                    // is_gift_text counts as 0 when the JSON is not an object or the key is
                    // missing. A value of 1 puts the gift on the right side without an avatar.
                    val isGiftText = if (message.message!!.type == "gift") {
                        val json = JsonParser.parseString(message.message!!.json)
                        if (json.isJsonObject && json.asJsonObject.has("is_gift_text")) json.asJsonObject.get("is_gift_text").asInt else 0
                    } else {
                        0
                    }
                    val isOpenVipCard = if (message.message!!.type == "open_vip_card") {
                        // Here the JSON is read directly as an object. A sender value of 1 forces
                        // the right side.
                        val json = JsonParser.parseString(message.message!!.json).asJsonObject
                        if (json.has("sender")) json.get("sender").asInt else 0
                    } else {
                        0
                    }
                    // The right side is used for the current user's messages, for gift-text rows
                    // and for VIP cards flagged as sent by the user.
                    if (message.message!!.fromUid == PreferencesManager.uid || isGiftText == 1 || isOpenVipCard == 1) {
                        holder.chatRightImage.visibility = View.GONE
                        holder.itemChatRightGift.visibility = View.GONE
                        holder.chatRightText.visibility = View.GONE
                        holder.itemChatRightTextAndGiftLayout.visibility = View.GONE
                        holder.itemChatRightReceivedGift.visibility = View.GONE
                        holder.itemChatRightGiftCoin.visibility = View.GONE
                        holder.itemChatRightVideoCoin.visibility = View.GONE
                        holder.chatRightOpenVIPLayout.visibility = View.GONE
                        holder.chatRightVoiceLayout.visibility = View.GONE
                        holder.chatLeft.visibility = View.GONE
                        holder.chatRight.visibility = View.VISIBLE
                        holder.chatRightText.setPadding(
                            ScreenUtil.dp2px(16), ScreenUtil.dp2px(12),
                            ScreenUtil.dp2px(16), ScreenUtil.dp2px(12)
                        )
                        val layoutParams = holder.chatRight.layoutParams as LinearLayout.LayoutParams
                        // Gift-text rows make the avatar INVISIBLE, which keeps its space, and use
                        // a 4 dp top margin so they sit close to the previous row. Other rows use
                        // 19 dp and load the user's own avatar.
                        if (isGiftText == 1) {
                            holder.chatRightAvatarLayout.visibility = View.INVISIBLE
                            layoutParams.topMargin = ScreenUtil.dp2px(4)
                        } else {
                            holder.chatRightAvatarLayout.visibility = View.VISIBLE
                            layoutParams.topMargin = ScreenUtil.dp2px(19)
                            ImageLoader.displayImage(activity, FileUtil.getFileUrl(PreferencesManager.userAvatar), holder.chatRightAvatar, 168, 168)
                        }
                        holder.chatRight.layoutParams = layoutParams
                        // A state of -1 shows the failure icon and 0 shows the sending indicator.
                        // Any other state shows neither.
                        holder.chatRightSendFail.visibility = if (message.message!!.state == -1) View.VISIBLE else View.GONE
                        holder.chatRightSending.visibility = if (message.message!!.state == 0) View.VISIBLE else View.GONE
                        // The failure icon opens a sheet: item 0 resends through Message.repeat
                        // and item 1 deletes through ChatMessageManager.
                        holder.chatRightSendFail.onClick {
                            BSheetDialog.Builder(activity)
                                .addItem(0, R.string.resend)
                                .addItem(1, R.string.delete)
                                .setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                                    override fun onItemClick(id: Int) {
                                        when (id) {
                                            0 -> {
                                                message.repeat(activity)
                                            }
                                            1 -> {
                                                ChatMessageManager.getInstance().delete(message)
                                            }
                                        }
                                    }
                                }).build().show()
                        }
                        holder.chatRightAvatarLayout.onClick {
                            HomePageActivity.to(activity, PreferencesManager.uid)
                        }
                        // A right-side video_chat_tips row calls toUid, and a left-side one calls
                        // fromUid. In both cases that is the other party.
                        holder.chatRightText.onClick {
                            if (message.message!!.type == "video_chat_tips") {
                                AVChatManager.call(activity, message.message!!.toUid)
                            }
                        }
                        // The long-press menus are built at bind time, so their items reflect the
                        // message state and the clock when the row was bound.
                        longClick(holder.chatRightText, message)
                        longClick(holder.chatRightImage, message)
                        longClick(holder.itemChatRightGift, message)
                        longClick(holder.itemChatRightTextAndGiftLayout, message)
                        longClick(holder.itemChatRightReceivedGift, message)
                        longClick(holder.chatRightVoiceLayout, message)
                    } else {
                        holder.chatLeft.visibility = View.VISIBLE
                        holder.itemChatLeftGift.visibility = View.GONE
                        holder.chatLeftTextLayout.visibility = View.GONE
                        holder.itemChatLeftTextAndGiftLayout.visibility = View.GONE
                        holder.chatLeftTranslation.visibility = View.GONE
                        holder.chatLeftImage.visibility = View.GONE
                        holder.chatLeftOpenVIPLayout.visibility = View.GONE
                        holder.chatLeftVoiceLayout.visibility = View.GONE
                        holder.chatLeftTextLayout.setPadding(
                            ScreenUtil.dp2px(16), ScreenUtil.dp2px(12),
                            ScreenUtil.dp2px(16), ScreenUtil.dp2px(12)
                        )
                        // Every left row loads the avatar from leftAvatar.
                        ImageLoader.displayImage(activity, FileUtil.getFileUrl(leftAvatar), holder.chatLeftAvatar, 168, 168)
                        holder.chatLeftAvatarLayout.onClick {
                            // A fromUid of 0 does not open a home page.
                            if (message.message!!.fromUid != 0)
                                HomePageActivity.to(activity, message.message!!.fromUid)
                        }
                        holder.chatLeftTextLayout.onClick {
                            if (message.message!!.type == "video_chat_tips") {
                                AVChatManager.call(activity, message.message!!.fromUid)
                            }
                        }
                        longClick(holder.chatLeftTextLayout, message)
                        longClick(holder.chatLeftImage, message)
                        longClick(holder.itemChatLeftGift, message)
                        longClick(holder.itemChatLeftTextAndGiftLayout, message)
                        longClick(holder.chatLeftVoiceLayout, message)
                    }
                    // Called after the side layout is reset, so showMessage only has to turn on
                    // the content views for this message type.
                    message.showMessage(holder, activity)
                }
            } else {
                holder.chatSystem.visibility = View.VISIBLE
                holder.chatSystem.text = message.message!!.content
            }
        } else if (holder is ChatDynamicViewHolder) {
            PressEffectUtil.addPressEffect(
                holder.itemChatDynamicAvatarLayout
            )
            // A dynamic row needs dynamic to be non-null. setData and setDynamicData only insert
            // such a row while dynamic is set.
            val dynamic = dynamic!!
            ImageLoader.displayImage(activity, FileUtil.getFileUrl(dynamic.created_by_user.avatar),
                holder.itemChatDynamicAvatar, 168, 168)
            holder.itemChatDynamicNickname.text = dynamic.created_by_user.nickname
            holder.itemChatDynamicGender.visibility = View.VISIBLE
            holder.itemChatDynamicGender.setGenderAngAge(dynamic.created_by_user.gender, dynamic.created_by_user.age)
            holder.itemChatDynamicArea.setCompoundDrawables(addressDrawable, null, null, null)
            holder.itemChatDynamicArea.text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(dynamic.created_by_user.country))
            holder.itemChatDynamicContent.text = dynamic.content

            // Thumbnails are added at runtime, so the children left from the holder's previous use
            // are removed first.
            holder.itemNearPhotoLayout.removeAllViews()
            if (!dynamic.photo_list.isEmpty()) {
                // The thumbnail side is the screen width minus 100, 32 and 12 dp, divided by 4.
                // For example, on a 1080 px screen with dp2px(1) equal to 3, that is (1080 - 300 -
                // 96 - 36) / 4 = 162 px.
                val size = (ScreenUtil.screenWidth - ScreenUtil.dp2px(100) - ScreenUtil.dp2px(32) - ScreenUtil.dp2px(12)) / 4
                val location = IntArray(2)
                val photoEnd = ScreenUtil.screenWidth - ScreenUtil.dp2px(32)
                for (url in dynamic.photo_list) {
                    val photoView = RoundImageView(activity)
                    val layoutParams = LinearLayout.LayoutParams(size, size)
                    layoutParams.marginEnd = ScreenUtil.dp2px(4)
                    photoView.layoutParams = layoutParams
                    photoView.scaleType = ImageView.ScaleType.CENTER_CROP
                    photoView.setCornerRadius(ScreenUtil.dp2px(4))
                    ImageLoader.displayImage(activity, url, photoView, size, size)
                    holder.itemNearPhotoLayout.addView(photoView)
                    photoView.getLocationOnScreen(location)
                    // Adding photos stops once the four thumbnails that fit the width are in,
                    // which keeps the row to a single line.
                    if (holder.itemNearPhotoLayout.childCount >= 4) {
                        break
                    }
                }
            }
            // 视频
            if (dynamic.video_list.isNotEmpty()) {
                // Only the first video's cover is shown, as a 72 dp square added to the same row
                // after the photos.
                val inflater = LayoutInflater.from(activity)
                val videoView = inflater.inflate(R.layout.item_dynamic_video, null, false)
                val ivCoverUrl = videoView.findViewById<RoundImageView>(R.id.dynamicVideo)
                ImageLoader.displayImage(activity, dynamic.video_list[0].cover, ivCoverUrl,
                    ScreenUtil.dp2px(72), ScreenUtil.dp2px(72))
                val layoutParams = LinearLayout.LayoutParams(ScreenUtil.dp2px(72), ScreenUtil.dp2px(72))
                holder.itemNearPhotoLayout.addView(videoView, layoutParams)
            }
            // Both click handlers read the dynamic field when tapped, not the local copy from bind
            // time, so they follow later setDynamicData calls.
            holder.itemChatDynamicAvatarLayout.onClick {
                HomePageActivity.to(activity, this.dynamic!!.created_by_user.uid)
            }
            holder.itemView.onClick {
                HomePageActivity.to(activity, this.dynamic!!.created_by_user.uid)
            }
        }
    }

    /**
     * Removes the press effects that onBindViewHolder adds on every bind.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ChatViewHolder) {
            PressEffectUtil.removePressEffect(holder.chatLeftAvatarLayout, holder.chatRightAvatarLayout,
                holder.chatOpenVipClick, holder.itemChatRightOpenVIPCheck,
                holder.itemChatLeftOpenVIPCheck)
        }
        if (holder is ChatDynamicViewHolder) {
            PressEffectUtil.removePressEffect(holder.itemChatDynamicAvatarLayout)
        }
    }

    /**
     * Every attached chat row posts the animation after 200 ms. playAnimation checks
     * animationPlayable, so only the first row to fire after addData actually animates.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is ChatViewHolder) {
            holder.itemChatRightContent.postDelayed({
                playAnimation(holder.itemChatRightContent)
            }, 200)
        }
    }

    /**
     * New messages are checked against the existing list by msgID and skipped if already present.
     * Two messages with the same msgID inside newDatas are not checked against each other, so both
     * are added.
     */
    fun addAll(newDatas: ArrayList<Message>) {
        animationPlayable = false
        val addDatas = ArrayList<Message>()
        for (data in newDatas) {
            val size = this.datas.filter {
                data.message!!.msgID == it.message!!.msgID
            }.size
            if (size == 0) {
                addDatas.add(data)
            }
        }
        // The kept messages go to index 0 in their given order, ahead of every existing row,
        // including the dynamic card.
        this.datas.addAll(0, addDatas)
        notifyItemRangeInserted(0, addDatas.size)
    }

    /**
     * Replaces the whole list. The dynamic placeholder is added back only if the old list had one
     * and dynamic is still set.
     */
    fun setData(newDatas: ArrayList<Message>) {
        animationPlayable = false
        // This has to be computed before clear, because the placeholder row is the only evidence
        // that a card was shown.
        val hasDynamic = this.datas.any { it.message!!.type == "dynamic" }
        this.datas.clear()
        this.datas.addAll(0, newDatas)
        if (hasDynamic && dynamic != null) {
            // The placeholder goes back to dynamicPos when the new list is longer than it, and to
            // 0 otherwise. For example, with dynamicPos 3 and two new messages it goes to 0.
            this.datas.add(if (this.datas.size > dynamicPos) dynamicPos else 0, OpenVIPMessage(
                ChatMessageBean(0, "", "", System.currentTimeMillis(), "", "",
                    "", PreferencesManager.uid, 0, "", "", "dynamic", 1, "")))
        }
        notifyDataSetChanged()
    }

    val handler = Handler()

    /**
     * The Set drops duplicate positions, so a gift updated several times within one tick is
     * refreshed once.
     */
    private val updatePositions = hashSetOf<Int>()
    /**
     * True when no run of counter is scheduled.
     */
    private var handlerIdle = true

    /**
     * Each run flushes the collected positions and schedules itself again 300 ms later if there
     * were any. The first run that finds the set empty marks the handler idle and stops. For
     * example, one update at t=0 refreshes at 100 ms, and the loop ends at 400 ms.
     */
    private val counter = object : Runnable {
        override fun run() {
            handlerIdle = updatePositions.isEmpty()
            if (!handlerIdle) {
                handler.postDelayed(this, 300)
            }
            for (indexMsg in updatePositions) {
                notifyItemChanged(indexMsg, 0)
            }
            updatePositions.clear()
        }
    }

    fun addData(message: Message) {
        animationPlayable = false
        var indexMsg = -1
        // Searches from the end for a message with the same msgID, since recent messages are most
        // likely near the end.
        for (i in datas.indices.reversed()) {
            if (datas[i].message!!.msgID == message.message!!.msgID) {
                indexMsg = i
                break
            }
        }
        Log.d("MsgSort", message.getSummary() + "------------" + message.message!!.chat_text_id)
        if (indexMsg > -1) {
            // A gift with the same msgID that arrives less than 5000 ms after the stored copy
            // replaces it in place and only gets a batched refresh, without moving. For example,
            // 12:00:00.000 followed by 12:00:04.999 is a combo, and a 5 s gap moves the message
            // instead.
            if (message.message!!.type == "gift" && message.message!!.createTime - datas[indexMsg].message!!.createTime < 5000) {
                datas[indexMsg] = message
                updateComboGift(indexMsg)
                return
            }
            // Otherwise the old copy is removed and the rows after it are rebound. The message is
            // then placed again as if it were new.
            datas.removeAt(indexMsg)
            notifyItemRemoved(indexMsg)
            notifyItemRangeChanged(indexMsg, datas.size - indexMsg)
        }
        if (datas.isNotEmpty()) {
            // Walking back from the end, the message goes right after the first row with a smaller
            // chat_text_id. For rows without an id, it goes after the first row with an older
            // createTime. For example, with ids 5, 7 and 9, a new id of 8 stops at 7 and is
            // inserted before 9. toInt throws on a non-numeric id.
            if (message.message!!.chat_text_id.isNotEmpty()) {
                var hasInsert = false
                for (i in datas.indices.reversed()) {
                    Log.d("MsgSort", "for循环$i")
                    if (datas[i].message!!.chat_text_id.isNotEmpty()) {
                        if (message.message!!.chat_text_id.toInt() > datas[i].message!!.chat_text_id.toInt()) {
                            Log.d("MsgSort", "chat_text_id排序位置${i + 1}")
                            hasInsert = true
                            datas.add(i + 1, message)
                            notifyItemRangeInserted(i + 1, 1)
                            break
                        }
                    } else {
                        if (message.message!!.createTime > datas[i].message!!.createTime) {
                            Log.d("MsgSort", "时间排序位置${i + 1}")
                            hasInsert = true
                            datas.add(i + 1, message)
                            notifyItemRangeInserted(i + 1, 1)
                            break
                        }
                    }
                }
                // If no earlier row was found, the message goes to index 1 while a dynamic card is
                // set, and to 0 otherwise.
                if (!hasInsert) {
                    datas.add(if (dynamic != null) 1 else 0, message)
                    notifyDataSetChanged()
                }
            } else {
                // A message without a chat_text_id is simply appended at the end.
                datas.add(message)
                notifyItemRangeInserted(datas.size - 1, 1)
            }
        } else {
            datas.add(message)
            notifyItemRangeInserted(datas.size - 1, 1)
        }
        // Lets the next chat row attached to the window play the scale-in animation.
        animationPlayable = true
    }

    fun setLeftAvatar(avatar: String) {
        this.leftAvatar = avatar
    }

    /**
     * A pos greater than the list size is ignored. A pos equal to the size appends.
     */
    fun setDynamicData(data: Dynamic?, pos: Int) {
        if (pos > datas.size) {
            return
        }
        // Only a change from null to a value inserts the row, and only a change from a value to
        // null removes it. Replacing one Dynamic with another just rebinds the row at pos.
        val needAdd = dynamic == null && data != null
        val needRemove = dynamic != null && data == null
        this.dynamic = data
        if (needAdd) {
            dynamicPos = pos
            datas.add(pos, OpenVIPMessage(
                ChatMessageBean(0, "", "", System.currentTimeMillis(), "", "",
                "", PreferencesManager.uid, 0, "", "", "dynamic", 1, "")))
            notifyItemInserted(dynamicPos)
            notifyItemRangeChanged(dynamicPos, itemCount - dynamicPos)
        } else if (needRemove) {
            // Removal finds the actual card row by its type and ignores pos.
            dynamicPos = datas.indexOfFirst { it.message!!.type == "dynamic" }
            if (dynamicPos >= 0) {
                datas.removeAt(dynamicPos)
                notifyItemRemoved(dynamicPos)
                notifyItemRangeChanged(dynamicPos, itemCount - dynamicPos)
            }
            dynamicPos = -1
        } else {
            dynamicPos = pos
            notifyItemChanged(pos)
        }
    }

    /**
     * Scales the view from 0 to 1 on both axes over 500 ms with the spring interpolator. Clearing
     * the flag limits this to one row per addData.
     */
    private fun playAnimation(animationView: View) {
        if (!animationPlayable) return
        val scaleXHolder = ObjectAnimator.ofFloat(animationView, "scaleX", 0f, 1f)
        val scaleYHolder = ObjectAnimator.ofFloat(animationView, "scaleY", 0f, 1f)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 500
        animatorSet.interpolator = SpringScaleInterpolator(0.4f)
        animatorSet.playTogether(scaleXHolder, scaleYHolder)
        animatorSet.start()
        animationPlayable = false
    }

    /**
     * Only the first call while idle schedules counter. Later calls only add their position to the
     * pending set.
     */
    private fun updateComboGift(indexMsg: Int) {
        if (handlerIdle) {
            handler.postDelayed(counter, 100)
            handlerIdle = false
        }
        updatePositions.add(indexMsg)
    }

    /**
     * Delete is always offered and Copy only for text. Withdraw is offered only for the user's own
     * delivered (state 1) text, picture, audio or motion messages within 120 s of createTime,
     * measured at bind time. For example, a message created at 10:00:00 and bound at 10:01:59 gets
     * Withdraw, and one bound at 10:02:00 does not.
     */
    private fun longClick(view: View, message: Message) {
        val popupMenuItemList = ArrayList<String>()
        popupMenuItemList.add(activity.getString(R.string.delete))
        if (message.message!!.type == "text")
            popupMenuItemList.add(activity.getString(R.string.copy))
        if (message.message!!.state == 1 && (
                    message.message!!.type == "text" ||
                    message.message!!.type == "picture" ||
                    message.message!!.type == "audio" ||
                    message.message!!.type == "motion")) {
            // 撤回消息
            if (message.message!!.fromUid == PreferencesManager.uid &&
                System.currentTimeMillis() - message.message!!.createTime < 120 * 1000) {
                popupMenuItemList.add(activity.getString(R.string.withdraw_message))
            }
        }
        HPopupMenu(activity).bind(view, popupMenuItemList, object : HPopupMenu.PopupListListener {
            override fun onPopupListClick(contextView: View, position: Int) {
                // The chosen item is matched by its label string, so the first branch whose string
                // matches runs.
                val commend = popupMenuItemList[position]
                when (commend) {
                    activity.getString(R.string.delete) -> {
                        ChatMessageManager.getInstance().delete(message)
                    }
                    activity.getString(R.string.copy) -> {
                        OtherUtil.copyToClipboard(activity, message.message!!.content)
                    }
                    activity.getString(R.string.withdraw_message) -> {
                        // Withdraw only sends chat_text_id to coin/revoke. This method does not
                        // change the local list.
                        val request = post(activity, "coin/revoke")
                        request.addParam("chat_text_id", message.message!!.chat_text_id).start()
                    }
                }
            }

            override fun showPopupList(adapterView: View, contextView: View): Boolean {
                // Returning true lets the popup open on every long press.
                return true
            }
        })
    }
}
