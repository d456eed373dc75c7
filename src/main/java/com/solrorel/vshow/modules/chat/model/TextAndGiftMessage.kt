/*
 * Renders a chat message that pairs text with a gift, for either side of the conversation. It
 * wraps a stored ChatMessageBean or builds one from a GiftLog, whose gift data is serialized to
 * JSON inside the bean. showMessage parses that JSON again to load the gift image and pick a
 * status badge from the gift_text status and expiry time. getSummary prefixes the content with the
 * localized gift label, while save and repeat have empty bodies.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.JSONUtil

class TextAndGiftMessage : Message {

    /**
     * The inherited message field must be set here, because showMessage and getSummary dereference
     * it with !!.
     */
    constructor(chatMessage: ChatMessageBean) : super() {
        message = chatMessage
    }

    /**
     * The gift text becomes the content, PreferencesManager.uid and gift.toUid fill the user id
     * slots, the type is "gift_text", and gift.data goes in as JSON so showMessage can read
     * filename and gift_text from it later.
     */
    constructor(chatUid: Int, chatUserAvatar: String, chatUserNickname: String, gift: GiftLog) : this(
        ChatMessageBean(
            chatUid,
            gift.msgId,
            gift.chatTextId.toString(),
            gift.createdAtMs,
            gift.data.gift_text.text,
            "",
            "",
            PreferencesManager.uid,
            gift.toUid,
            chatUserAvatar,
            chatUserNickname,
            "gift_text",
            1,
            JSONUtil.toJSON(gift.data)
        )
    )

    override fun save() {
    }

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        val holder: ChatViewHolder = viewHolder as ChatViewHolder
        // Messages sent by the logged-in user are drawn on the right, and all others on the left
        // with an optional translation.
        if (message!!.fromUid == PreferencesManager.uid) {
            holder.chatRightText.visibility = View.VISIBLE
            holder.chatRightText.text = message!!.content
            holder.chatRightText.setCompoundDrawables(null, null, null, null)

            holder.itemChatRightTextAndGiftLayout.visibility = View.VISIBLE
            // The badge is hidden first, so a reused holder keeps no old badge when the JSON has
            // no gift_text or the gift is still in time.
            holder.itemChatRightTextAndGiftStatus.visibility = View.GONE
            if (!TextUtils.isEmpty(message!!.json)) {
                val jsonObject: JsonObject = JsonParser.parseString(message!!.json).asJsonObject
                // The JSON must hold a filename string; it is loaded into a 144 by 144 image.
                ImageLoader.displayImage(
                    activity,
                    jsonObject.get("filename").asString,
                    holder.itemChatRightTextAndGiftImg,
                    false,
                    144,
                    144,
                    ""
                )
                if (jsonObject.has("gift_text")) {
                    val status: Int =
                        jsonObject.getAsJsonObject("gift_text").get("status").asInt
                    val expired_at: Long =
                        jsonObject.getAsJsonObject("gift_text").get("expired_at").asLong
                    // Status 0 with expired_at already passed shows icon_overtime, status 0 still
                    // in time shows nothing, and any other status shows icon_received. Example: at
                    // 5,000 ms the clock reads 5 s, so expired_at 4 counts as overtime but
                    // expired_at 5 does not, because the test is strictly greater.
                    if (status == 0) {
                        // expired_at is compared in seconds
                        if (System.currentTimeMillis() / 1000 > expired_at) {
                            holder.itemChatRightTextAndGiftStatus.visibility = View.VISIBLE
                            holder.itemChatRightTextAndGiftStatus.setImageResource(R.drawable.icon_overtime)
                        } else {
                            holder.itemChatRightTextAndGiftStatus.visibility = View.GONE
                        }
                    } else {
                        holder.itemChatRightTextAndGiftStatus.visibility = View.VISIBLE
                        holder.itemChatRightTextAndGiftStatus.setImageResource(R.drawable.icon_received)
                    }
                }
            }
        } else {
            holder.chatLeftTextLayout.visibility = View.VISIBLE
            holder.chatLeftText.visibility = View.VISIBLE
            holder.chatLeftText.text = message!!.content
            holder.chatLeftText.setCompoundDrawables(null, null, null, null)

            // The translation, its divider and the source label appear only when a translation
            // exists and differs from the content, so an identical translation is never shown
            // twice.
            if (!TextUtils.isEmpty(message!!.translation) && !TextUtils.equals(
                    message!!.translation,
                    message!!.content
                )
            ) {
                holder.chatLeftLine.visibility = View.VISIBLE
                holder.chatLeftTranslation.visibility = View.VISIBLE
                holder.itemChatLeftFrom.visibility = View.VISIBLE
                holder.chatLeftTranslation.text = message!!.translation
            } else {
                holder.chatLeftLine.visibility = View.GONE
                holder.chatLeftTranslation.visibility = View.GONE
                holder.itemChatLeftFrom.visibility = View.GONE
            }

            holder.itemChatLeftTextAndGiftLayout.visibility = View.VISIBLE
            // The badge and the tips label both start hidden, and only the branches below show
            // them.
            holder.itemChatLeftTextAndGiftStatus.visibility = View.GONE
            holder.itemChatLeftGiftCoin.visibility = View.GONE
            if (!TextUtils.isEmpty(message!!.json)) {
                val jsonObject: JsonObject = JsonParser.parseString(message!!.json).asJsonObject
                ImageLoader.displayImage(
                    activity,
                    FileUtil.getFileUrl(jsonObject.get("filename").asString),
                    holder.itemChatLeftTextAndGiftImg,
                    false,
                    144,
                    144,
                    ""
                )
                if (jsonObject.has("gift_text")) {
                    val status: Int =
                        jsonObject.getAsJsonObject("gift_text").get("status").asInt
                    val expired_at: Long =
                        jsonObject.getAsJsonObject("gift_text").get("expired_at").asLong
                    // tips is optional inside gift_text, and when the key is absent it stays
                    // empty, so no coin label is shown.
                    var tips = ""
                    if (jsonObject.getAsJsonObject("gift_text").has("tips")) {
                        tips = jsonObject.getAsJsonObject("gift_text").get("tips").asString
                    }
                    if (status == 0) {
                        if (System.currentTimeMillis() / 1000 > expired_at) {
                            holder.itemChatLeftTextAndGiftStatus.visibility = View.VISIBLE
                            holder.itemChatLeftTextAndGiftStatus.setImageResource(R.drawable.icon_overtime)
                        } else {
                            holder.itemChatLeftTextAndGiftStatus.visibility = View.GONE
                            // The tips text appears only for a status 0 gift that has not expired;
                            // expired or received gifts show a badge instead.
                            if (tips.isNotEmpty()) {
                                holder.itemChatLeftGiftCoin.visibility = View.VISIBLE
                                holder.itemChatLeftGiftCoin.text = tips
                            }
                        }
                    } else {
                        holder.itemChatLeftTextAndGiftStatus.visibility = View.VISIBLE
                        holder.itemChatLeftTextAndGiftStatus.setImageResource(R.drawable.icon_received)
                    }
                }
            }
        }
    }

    override fun repeat(activity: Activity) {
    }

    override fun getSummary(): String {
        // Example: with content "Hi" and a gift string of Gift, the summary is "[Gift] Hi".
        return "[" + VShowApplication.getInstance().getString(R.string.gift) + "] " + message!!.content
    }
}
