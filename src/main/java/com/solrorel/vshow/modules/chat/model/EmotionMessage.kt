/*
 * Renders and resends a chat message carrying an emoticon, whose data is a JSON string in the
 * wrapped ChatMessageBean. showMessage parses that JSON on every bind. It uses the right-hand view
 * for the local user's own messages and the left-hand one for others, sizes the view through
 * setSizeWithBounds, then loads the URL. repeat goes through sendEmotion, which posts the same
 * JSON, copies the server's reply onto the bean and hands it to ChatMessageManager.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonParser
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ImageUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ScreenUtil

import kotlin.random.Random

import org.json.JSONObject

class EmotionMessage : Message {

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        val holder = viewHolder as ChatViewHolder
        val srcWidth = ScreenUtil.dp2px(100)
        val srcHeight = ScreenUtil.dp2px(100)

        val jsonElement = JsonParser.parseString(message!!.json)
        val jsonObject = jsonElement.asJsonObject
        // The URL is read only for type "motion" with a "webp" key; any other case passes an empty
        // string to the image loader.
        val emotionUrl = if (message!!.type == "motion" && jsonObject.has("webp")) jsonObject["webp"].asString else ""
        // Own messages use displayAnimatedWebp on the right view, others use displayImage on the
        // left view; setImageBitmap(null) clears a recycled holder's old image before loading.
        if (message!!.fromUid == PreferencesManager.uid) {
            //是自己送出的表情
            holder.chatRightImage.setImageBitmap(null)
            holder.chatRightImage.visibility = View.VISIBLE
            setSizeWithBounds(intArrayOf(srcWidth, srcHeight), holder.chatRightImage)
            ImageLoader.displayAnimatedWebp(activity, emotionUrl,
                holder.chatRightImage)
        } else {//其他用户发来的表情
            //是收到的表情
            holder.chatLeftImage.setImageBitmap(null)
            holder.chatLeftImage.visibility = View.VISIBLE
            setSizeWithBounds(intArrayOf(srcWidth, srcHeight), holder.chatLeftImage)
            ImageLoader.displayImage(activity, emotionUrl,
                holder.chatLeftImage)
            if (jsonObject.has("coin_log")) {
                //表情扣币
                holder.itemChatLeftGiftCoin.visibility = View.VISIBLE
                // Once coin_log is present, coin_log.to.money must exist and is shown as a string.
                holder.itemChatLeftGiftCoin.text = activity.getString(R.string.chat_receiver_gift, jsonObject["coin_log"].asJsonObject["to"].asJsonObject["money"].asString)
            }
        }
    }

    /**
     * Returns null and leaves the view unchanged when bounds is null; otherwise index 0 is the
     * width and index 1 is the height.
     */
    private fun setSizeWithBounds(bounds: IntArray?, view: View): ImageUtil.ImageSize? {
        if (bounds != null) {
            val thumbnailDisplaySize = ImageUtil.getThumbnailDisplaySize(
                bounds[0],
                bounds[1],
                getImageMaxEdge(), getImageMinEdge()
            )
            setLayoutParams(thumbnailDisplaySize.width, thumbnailDisplaySize.height, view)
            return thumbnailDisplaySize
        }
        return null
    }

    /**
     * On a 1080px-wide screen this gives 506 (506.25 truncated), and the min edge below gives 253.
     */
    private fun getImageMaxEdge(): Int {
        return (ScreenUtil.screenWidth * 0.46875).toInt()
    }

    private fun getImageMinEdge(): Int {
        return (ScreenUtil.screenWidth * 0.234375).toInt()
    }

    /**
     * Mutates the view's existing LayoutParams and assigns them back so the new size is applied;
     * each view must already have params.
     */
    private fun setLayoutParams(width: Int, height: Int, vararg views: View) {
        for (view in views) {
            val layoutParams =
                view.layoutParams
            layoutParams.width = width
            layoutParams.height = height
            view.layoutParams = layoutParams
        }
    }

    override fun repeat(activity: Activity) {
        sendEmotion(activity)
    }

    override fun save() {

    }

    /**
     * A missing or empty "name" falls back to the emoticon string resource, e.g. name "smile"
     * yields "[smile]".
     */
    override fun getSummary(): String {
        val jsonElement = JsonParser.parseString(message!!.json)
        val jsonObject = jsonElement.asJsonObject
        var name = if (jsonObject.has("name")) jsonObject["name"].asString else ""
        if (name.isNullOrEmpty()) name = VShowApplication.instance.getString(R.string.emoticon)
        return "[$name]"
    }

    constructor(chatMessage: ChatMessageBean) {
        message = chatMessage
    }

    constructor(chatUid: Int, chatUserAvatar: String, chatUserNickname: String, emotionInfo: JSONObject) : this(createEmotionMessage(chatUid, chatUserAvatar, chatUserNickname, emotionInfo))

    /**
     * On NO_ERROR the bean is removed from ChatMessageManager before its ids change, then gets
     * state 1, the server time and ids, and the response's msg.data as its JSON. Any other code
     * sets state -1 and the local time. addOrUpdate runs in both cases.
     */
    private fun sendEmotion(activity: Activity) {
        val jsonElement = JsonParser.parseString(message!!.json)
        val jsonObject = jsonElement.asJsonObject
        Requester.post("coin/text", activity)
            .addParam("to_uid", message!!.uid)
            .addParam("content", jsonObject)
            .start(SendMessageModel::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    ChatMessageManager.getInstance().delete(this)
                    message!!.state = 1
                    message!!.createTime = it.serverMsg.created_at_ms.toLong()
                    message!!.msgID = it.serverMsg.msg_id
                    message!!.chat_text_id = it.serverMsg.chat_text_id
                    val json = JSONObject(it.value).getJSONObject("msg").getJSONObject("data")
                    message!!.json = json.toString()
                } else {
                    message!!.state = -1
                    message!!.createTime = System.currentTimeMillis()
                }
                ChatMessageManager.getInstance().addOrUpdate(this)
            }
    }

}

/**
 * The id is the MD5 of the current milliseconds followed by a random number from 0 to 9999; the
 * type "motion" makes showMessage read the webp URL.
 */
private fun createEmotionMessage(chatUid : Int, chatUserAvatar : String, chatUserNickname : String, emotionInfo: JSONObject) : ChatMessageBean {
    return ChatMessageBean(
        chatUid,
        OtherUtil.md5_code("${System.currentTimeMillis()}${Random.nextInt(10000)}"),
        "",
        System.currentTimeMillis(),
        "",
        "",
        "",
        PreferencesManager.uid,
        chatUid,
        chatUserAvatar,
        chatUserNickname,
        "motion",
        0,
        emotionInfo.toString())

}
