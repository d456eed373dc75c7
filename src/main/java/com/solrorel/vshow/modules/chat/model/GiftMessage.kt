/*
 * Renders a gift chat message from the JSON string in the wrapped ChatMessageBean; gifts are never
 * resent. showMessage parses that JSON and reads is_gift_text only for type "gift". It then picks
 * one of three layouts: a left-hand received gift with count and coin credit, a right-hand
 * received text gift with coin text, or a right-hand sent gift with count only. createGiftMessage
 * turns a GiftLog into the bean used by the secondary constructor.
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

class GiftMessage : Message {

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        val holder = viewHolder as ChatViewHolder

        val jsonElement = JsonParser.parseString(message!!.json)
        // JSON that is not an object becomes an empty object, so is_gift_text stays 0.
        val jsonObject = if (jsonElement.isJsonObject) jsonElement.asJsonObject else JsonObject()
        var isGiftText = 0
        if (message!!.type == "gift" && jsonObject.has("is_gift_text")) {
            isGiftText = jsonObject["is_gift_text"].asInt
        }

        // Another sender with is_gift_text other than 1 lands here. is_gift_text 1 goes to the
        // second branch whatever the sender. The local user's other gifts fall to the last branch.
        if (message!!.fromUid != PreferencesManager.uid
            && isGiftText != 1) {
            //是自己收到礼物
            holder.itemChatLeftGift.visibility = View.VISIBLE
            holder.itemChatLeftGiftCoin.visibility = View.VISIBLE
            if (!TextUtils.isEmpty(message!!.json)) {
                // The image is filename when combo is 0 and effect_pic otherwise, turned into a
                // URL by FileUtil.getFileUrl; all three branches use this same rule.
                ImageLoader.displayImage(activity,
                    FileUtil.getFileUrl(if(jsonObject["combo"].asInt == 0) jsonObject["filename"].asString else jsonObject["effect_pic"].asString)
                    , holder.itemChatLeftGiftImage)
                holder.itemChatLeftGiftName.text = jsonObject["name"].asString
                holder.itemChatLeftGiftCount.text = "x${jsonObject["number"].asInt}"
                // The credited amount comes from coin_log.to.money.
                holder.itemChatLeftGiftCoin.text = activity.getString(R.string.chat_receiver_gift, jsonObject["coin_log"].asJsonObject["to"].asJsonObject["money"].asString)
            }
        } else if (isGiftText == 1) {
            //是好友收到文本礼物
            holder.itemChatRightReceivedGift.visibility = View.VISIBLE
            holder.itemChatRightGiftCoin.visibility = View.VISIBLE
            if (!TextUtils.isEmpty(message!!.json)) {
                ImageLoader.displayImage(activity,
                    FileUtil.getFileUrl(if(jsonObject["combo"].asInt == 0) jsonObject["filename"].asString else jsonObject["effect_pic"].asString)
                    , holder.itemChatRightReceivedGiftImage)
                holder.itemChatRightReceivedGiftName.text = jsonObject["name"].asString
                // Uses chat_receiver_text_gift instead of chat_receiver_gift and shows no count.
                holder.itemChatRightGiftCoin.text = activity.getString(R.string.chat_receiver_text_gift, jsonObject["coin_log"].asJsonObject["to"].asJsonObject["money"].asString)
            }
        } else {//是送出的礼物
            holder.itemChatRightGift.visibility = View.VISIBLE
            if (!TextUtils.isEmpty(message!!.json)) {
                ImageLoader.displayImage(activity,
                    FileUtil.getFileUrl(if(jsonObject["combo"].asInt == 0) jsonObject["filename"].asString else jsonObject["effect_pic"].asString)
                    , holder.itemChatRightGiftImage)
                holder.itemChatRightGiftName.text = jsonObject["name"].asString
                holder.itemChatRightGiftCount.text = "x${jsonObject["number"].asInt}"
            }
        }
    }

    override fun getSummary(): String {
        // The same summary is returned for every gift, whatever its JSON holds.
        return "[${VShowApplication.instance.getString(R.string.gift)}]"
    }

    override fun repeat(activity: Activity) {
        //礼物不允许重发
    }

    override fun save() {

    }

    constructor(chatMessage: ChatMessageBean) {
        message = chatMessage
    }

    constructor(chatUid: Int, chatUserAvatar: String, chatUserNickname: String, gift: GiftLog) : this(
        createGiftMessage(chatUid, chatUserAvatar, chatUserNickname, gift))

}


/**
 * Copies msgId, chatTextId as a string, createdAtMs and toUid from the GiftLog, adds the local
 * uid, and sets type "gift". gift.data is serialized with JSONUtil as the JSON that showMessage
 * later reads.
 */
private fun createGiftMessage(chatUid : Int, chatUserAvatar : String, chatUserNickname : String, gift: GiftLog) : ChatMessageBean {

    return ChatMessageBean(
        chatUid,
        gift.msgId,
        gift.chatTextId.toString(),
        gift.createdAtMs,
        "",
        "",
        "",
        PreferencesManager.uid,
        gift.toUid,
        chatUserAvatar,
        chatUserNickname,
        "gift",
        1,
        JSONUtil.toJSON(gift.data))

}
