/*
 * Renders a chat row inviting the user to open VIP, taking its text, button label, intro and icon
 * from the message's JSON payload. showMessage puts the user's own messages in the right-hand
 * layout and all others in the left-hand one, fills in that side, and makes its button open
 * VIPActivity. When a key is missing, the right side leaves that view unchanged. The left side
 * instead uses the check_detail string for the text and the button. The summary shown elsewhere is
 * the bean's content, not the JSON text.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.VIPActivity
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ScreenUtil

class InviteOpenVIPMessage(chatMessage: ChatMessageBean) : Message() {

    init {
        message = chatMessage
    }

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        // The cast throws if the adapter passes any other holder type, because every view used
        // below belongs to ChatViewHolder.
        viewHolder as ChatViewHolder

        val json = JsonParser.parseString(this.message!!.json)
        val jsonObject = json.asJsonObject
        // Any exception while reading fields, such as a key holding a non-string value, is
        // swallowed, so the views keep whatever was set up to that point.
        try {
            // The message goes right when its fromUid matches the stored uid, or when the payload
            // has "sender":1. A message from another uid that carries "sender":1 is still drawn on
            // the right.
            if (this.message!!.fromUid == PreferencesManager.uid || (jsonObject.has("sender") && jsonObject.get("sender").asInt == 1)){
                //自己的消息放右边
                viewHolder.chatRightText.visibility = View.VISIBLE
                viewHolder.chatRightText.setPadding(ScreenUtil.dp2px(16),ScreenUtil.dp2px(12),ScreenUtil.dp2px(16),ScreenUtil.dp2px(46))
                viewHolder.chatRightOpenVIPLayout.visibility = View.VISIBLE
                if (jsonObject.has("text")) {
                    viewHolder.chatRightText.text = jsonObject.get("text").asString
                }
                // Removes any compound drawables the text view may still hold from an earlier
                // binding of this reused holder.
                viewHolder.chatRightText.setCompoundDrawables(null,null,null,null)

                if (jsonObject.has("btn_text")) {
                    viewHolder.itemChatRightOpenVIPCheck.text = jsonObject.get("btn_text").asString
                }

                if (jsonObject.has("intro")) {
                    viewHolder.itemChatRightOpenVIPDes.text = jsonObject.get("intro").asString
                }

                if (jsonObject.has("icon")) {
                    val icon = jsonObject.get("icon").asString
                    ImageLoader.displayImage(activity,icon,viewHolder.itemChatRightOpenVIPImage)
                }

                // The right-hand button opens VIPActivity without an inviter extra.
                viewHolder.itemChatRightOpenVIPCheck onClick {
                    activity.startActivity(Intent(activity, VIPActivity::class.java))
                }
            }else{//别人的消息放左边
                viewHolder.chatLeftTextLayout.visibility = View.VISIBLE
                viewHolder.chatLeftTextLayout.setPadding(ScreenUtil.dp2px(16),ScreenUtil.dp2px(12),ScreenUtil.dp2px(16),ScreenUtil.dp2px(46))
                viewHolder.chatLeftOpenVIPLayout.visibility = View.VISIBLE

                // A missing text key falls back to the check_detail string rather than leaving old
                // text in place.
                viewHolder.chatLeftText.text = if (jsonObject.has("text")){
                    jsonObject.get("text").asString
                }else activity.getString(R.string.check_detail)

                viewHolder.chatLeftText.setCompoundDrawables(null,null,null,null)

                viewHolder.itemChatLeftOpenVIPCheck.text = if (jsonObject.has("btn_text")){
                    jsonObject.get("btn_text").asString
                }else activity.getString(R.string.check_detail)

                if (jsonObject.has("intro")){
                    viewHolder.itemChatLeftOpenVIPDes.text = jsonObject.get("intro").asString
                }

                if (jsonObject.has("icon")) {
                    val icon = jsonObject.get("icon").asString
                    ImageLoader.displayImage(activity,icon,viewHolder.itemChatLeftOpenVIPImage)
                }
                // The left-hand button passes the sender's uid to VIPActivity under the "inviter"
                // key.
                viewHolder.itemChatLeftOpenVIPCheck onClick {
                    activity.startActivity(Intent(activity,VIPActivity::class.java).putExtra("inviter",message!!.fromUid))
                }
            }
        }catch (e:Exception){

        }

    }

    override fun save() {

    }

    override fun repeat(activity: Activity) {

    }

    /**
     * Throws if the bean was never set. The constructor always sets it.
     */
    override fun getSummary(): String = message!!.content

}
