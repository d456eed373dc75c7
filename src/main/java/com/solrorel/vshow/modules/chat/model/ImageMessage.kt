/*
 * Represents a picture message in a chat: it draws the image into a recycled chat row and resends
 * a message whose send failed. Rendering sizes the image view in one of three ways: from the local
 * file's decoded bounds, from the width and height stored in the message JSON, or from the bitmap
 * once it has loaded. A shared weak map from view to message lets late load callbacks see that the
 * row has been rebound and drop their result. Resending sets state to 0 and notifies observers. It
 * uploads a local file first and rewrites the filename in the JSON, then posts to the server.
 * Either outcome sets state 1 or -1 and is stored through ChatMessageManager.addOrUpdate.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.modules.chat.observer.ChatMessageEvent
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ImageUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import java.io.File
import java.util.WeakHashMap
import kotlin.random.Random
import org.json.JSONObject

class ImageMessage : Message {
    constructor(chatMessage: ChatMessageBean) : super() {
        message = chatMessage
    }

    /**
     * Builds a new outgoing bean with an id hashed from the current time plus a random number
     * below 10000, the current user's uid, the string "picture", and the image info serialized to
     * a string.
     */
    constructor(chatUid: Int, chatUserAvatar: String, chatUserNickname: String, imageUrl:String, imageInfo: JSONObject) : this(
        ChatMessageBean(
            chatUid,
            OtherUtil.md5_code(System.currentTimeMillis().toString() + Random.nextInt(10000).toString()),
            "",
            System.currentTimeMillis(),
            "",
            "",
            imageUrl,
            PreferencesManager.uid,
            chatUid,
            chatUserAvatar,
            chatUserNickname,
            "picture",
            0,
            imageInfo.toString()
        )
    )

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        val holder = viewHolder as ChatViewHolder
        // Parses the stored JSON with Gson; if json is not a JSON object, asJsonObject throws, so
        // every bound message needs object-shaped json.
        val jsonObject = JsonParser.parseString(message!!.json).asJsonObject

        var width = 0
        var height = 0
        // Width and height are read only for the "picture" type; otherwise both stay 0 and
        // rendering falls through to the async bitmap branch.
        if (message!!.type == "picture") {
            if (jsonObject.has("width")) {
                width = jsonObject["width"].asInt
            }

            if (jsonObject.has("height")) {
                height = jsonObject["height"].asInt
            }
        }

        // Messages sent by the current user render on the right; all others render on the left,
        // which also handles the gift coin line.
        if (message!!.fromUid == PreferencesManager.uid) {
            // Clearing the bitmap and claiming the view in boundImages before any load starts
            // stops a recycled view from briefly showing the previous row's picture, and lets
            // stale callbacks detect the rebind.
            holder.chatRightImage.setImageBitmap(null)
            boundImages[holder.chatRightImage] = this
            holder.chatRightImage.visibility = View.VISIBLE
            
            val file = FileUtil.getFileUrl(message!!.imageUrl)

            // With a file on disk, only its bounds are decoded to size the view synchronously,
            // before the loader draws it.
            if (File(file).exists()) {
                setImageSize(file, holder.chatRightImage)
                ImageLoader.displayImage(activity, file, holder.chatRightImage)
            } else {
                // Without a local file, the stored dimensions size the view up front, and the
                // computed size is passed to the loader as its target size.
                if (width > 0 && height > 0) {
                    val imageSize = setSizeWithBounds(intArrayOf(width, height), holder.chatRightImage)
                    if (imageSize != null) {
                        ImageLoader.displayImage(activity, file, holder.chatRightImage, imageSize.width, imageSize.height)
                    } else {
                        ImageLoader.displayImage(activity, file, holder.chatRightImage)
                    }
                } else {
                    // With no dimensions known, the bitmap is loaded first, and the view is sized
                    // from its real pixel width and height.
                    ImageLoader.loadImage(activity, file) {
                        it?.apply {
                            // Drops the result if the view has since been bound to another
                            // message, so a slow load cannot resize someone else's row.
                            if (boundImages[holder.chatRightImage] !== this@ImageMessage) return@apply
                            setSizeWithBounds(intArrayOf(it.width, it.height), holder.chatRightImage)
                            holder.chatRightImage.post {
                                // Checked again inside post because the view can be rebound
                                // between the callback and the queued runnable.
                                if (boundImages[holder.chatRightImage] === this@ImageMessage) holder.chatRightImage.setImageBitmap(it)
                            }
                        }
                    }
                }
            }

            // The click hands the view, its current size and a shared-element transition name to
            // the viewer. The cast requires the host activity to be a RootActivity.
            holder.chatRightImage.onClick {
                it.transitionName = "messagePhotoViewer"
                PhotoViewerActivity.to(activity as RootActivity, it, message!!.imageUrl, it.width, it.height)
            }
        } else {
            holder.chatLeftImage.setImageBitmap(null)
            boundImages[holder.chatLeftImage] = this
            holder.chatLeftImage.visibility = View.VISIBLE
            val file = FileUtil.getFileUrl(message!!.imageUrl)

            if (File(file).exists()) {
                setImageSize(file, holder.chatLeftImage)
                ImageLoader.displayImage(activity, file, holder.chatLeftImage)
            } else {
                if (width > 0 && height > 0) {
                    val imageSize = setSizeWithBounds(intArrayOf(width, height), holder.chatLeftImage)
                    if (imageSize != null) {
                        ImageLoader.displayImage(activity, file, holder.chatLeftImage, imageSize.width, imageSize.height)
                    } else {
                        ImageLoader.displayImage(activity, file, holder.chatLeftImage)
                    }
                } else {
                    ImageLoader.loadImage(activity, file) {
                        it?.apply {
                            if (boundImages[holder.chatLeftImage] !== this@ImageMessage) return@apply
                            setSizeWithBounds(intArrayOf(it.width, it.height), holder.chatLeftImage)
                            holder.chatLeftImage.post {
                                if (boundImages[holder.chatLeftImage] === this@ImageMessage) holder.chatLeftImage.setImageBitmap(it)
                            }
                        }
                    }
                }
            }

            // The gift amount is read from coin_log.to.money; if either nested object is missing,
            // Gson throws here.
            if (jsonObject.has("coin_log")) {
                holder.itemChatLeftGiftCoin.visibility = View.VISIBLE
                holder.itemChatLeftGiftCoin.text =
                    activity.getString(R.string.chat_receiver_gift, jsonObject["coin_log"].asJsonObject["to"].asJsonObject["money"].asString)
            }

            holder.chatLeftImage.onClick {
                val pictures = arrayListOf<String>().apply { add(message!!.imageUrl) }

                it.transitionName = "messagePhotoViewer"
                PhotoViewerActivity.to(activity as RootActivity, it, message!!.imageUrl, it.width, it.height)
            }
        }
    }

    /**
     * Null bounds return null and leave the view untouched. Otherwise the thumbnail size is fitted
     * between the two edge limits and written into the view's layout params. For example, on a
     * 1080-pixel-wide screen the maximum edge is 506 and the minimum edge is 253.
     */
    private fun setSizeWithBounds(bounds: IntArray?, view: View): ImageUtil.ImageSize? {
        var imageSize: ImageUtil.ImageSize? = null

        bounds?.let {
            imageSize = ImageUtil.getThumbnailDisplaySize(
                bounds[0], bounds[1],
                getImageMaxEdge(), getImageMinEdge()
            )

            setLayoutParams(
                imageSize!!.width, imageSize!!.height,
                view
            )
        }

        return imageSize
    }

    /**
     * A null path passes null bounds, so the view keeps its current size.
     */
    private fun setImageSize(thumbPath: String?, view: View) {
        setSizeWithBounds(if (thumbPath == null) null else ImageUtil.decodeBound(File(thumbPath)), view)
    }

    /**
     * 0.46875 of the screen width, truncated to an int.
     */
    private fun getImageMaxEdge(): Int {
        return (ScreenUtil.screenWidth * 0.46875).toInt()
    }

    /**
     * Half of the maximum edge fraction, 0.234375 of the screen width, truncated.
     */
    private fun getImageMinEdge(): Int {
        return (ScreenUtil.screenWidth * 0.234375).toInt()
    }

    /**
     * Requires each view to already have layout params. Assigning them back through the setter
     * makes the view lay out again with the new size.
     */
    private fun setLayoutParams(width: Int, height: Int, vararg view: View) {
        view.forEach { item ->
            item.layoutParams = item.layoutParams.apply {
                this.width = width
                this.height = height
            }
        }
    }

    /**
     * Weak keys let image views that are garbage collected drop out of the map without explicit
     * removal.
     */
    private companion object {
        // The message each recycled image view currently shows.
        val boundImages = WeakHashMap<View, ImageMessage>()
    }

    override fun save() {

    }

    override fun repeat(activity: Activity) {
        // The state is reset and observers are notified before any upload, so the row shows as
        // sending while the upload or request runs.
        message!!.state = 0
        ChatMessageEvent.getInstance().onUpdateMessage(this)
        // A local file has to be uploaded again before the message can be resent
        if (File(message!!.imageUrl).exists()) {
            var media = LocalMedia().apply {
                path = message!!.imageUrl
            }
            val options = BitmapFactory.Options()

            // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels. If
            // the file cannot be decoded, both are reported as -1.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(message!!.imageUrl, options)
            var width = options.outWidth
            var height = options.outHeight
            var jsonObject = JSONObject()

            try {
                jsonObject.put("data_type", "picture")
                jsonObject.put("type", "picture")
                jsonObject.put("filename", message!!.imageUrl)
                jsonObject.put("width", width)
                jsonObject.put("height", height)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            UploadTaskManager.getInstance().addTask(
                UploadTask2(arrayListOf(media)), object : IUploadCallback {
                    // Only a non-empty server filename counts as success. It replaces the local
                    // path in both imageUrl and the JSON, so the post that follows sends the
                    // uploaded name.
                    override fun onSuccess(code: Int, fileItems: ArrayList<UploadFile>) {
                        if (fileItems.isNotEmpty() && fileItems[0].file_name != null &&
                            fileItems[0].file_name.isNotEmpty()
                        ) {
                            message!!.imageUrl = fileItems[0].file_name
                            jsonObject.put("filename", fileItems[0].file_name)
                            message!!.json = jsonObject.toString()
                            sendPhoto(activity)

                            return
                        }

                        // An empty upload result is treated as a failure: the user is told, state
                        // becomes -1 with a fresh timestamp, and the message is stored again.
                        ToastUtils.showToast(R.string.upload_failure)

                        message!!.state = -1
                        message!!.createTime = System.currentTimeMillis()
                        ChatMessageManager.getInstance().addOrUpdate(this@ImageMessage)
                    }

                    // A transport-level upload failure marks the message failed the same way, but
                    // without a toast.
                    override fun onFailure(code: Int, errorCode: Int, subCode: Int) {
                        message!!.state = -1
                        message!!.createTime = System.currentTimeMillis()
                        ChatMessageManager.getInstance().addOrUpdate(this@ImageMessage)
                    }
                })
        } else {
            // No local file means imageUrl already names an uploaded file, so the existing JSON is
            // posted as it is.
            sendPhoto(activity)
        }
    }

    override fun getSummary(): String {
        return VShowApplication.instance.getString(R.string.message_picture)
    }

    private fun sendPhoto(activity: Activity) {
        val jsonObject = JsonParser.parseString(message!!.json).asJsonObject
        // Posts the parsed JSON as content to the coin/text endpoint, with to_uid taken from
        // message.uid.
        Requester.post("coin/text", activity).addParam("to_uid", message!!.uid)
            .addParam("content", jsonObject).start(SendMessageModel::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // The stored record is deleted before the server's id fields replace the local
                    // ones; addOrUpdate below then stores it under the new values.
                    ChatMessageManager.getInstance().delete(this)
                    message!!.state = 1
                    // parseLong throws if created_at_ms is not a plain decimal number.
                    message!!.createTime = java.lang.Long.parseLong(it.serverMsg.created_at_ms)
                    message!!.msgID = it.serverMsg.msg_id
                    message!!.chat_text_id = it.serverMsg.chat_text_id

                    val response = JSONObject(it.value)
                    val messageJson = response.getJSONObject("msg")
                    val dataJson = messageJson.getJSONObject("data")

                    // The JSON is replaced with the server's msg.data, so later rendering reads
                    // the server's copy of the image info.
                    message!!.json = dataJson.toString()
                } else {
                    message!!.state = -1
                    message!!.createTime = System.currentTimeMillis()
                }

                // Both success and failure end here, so the stored message always reflects the
                // final state, either 1 or -1.
                ChatMessageManager.getInstance().addOrUpdate(this)
            }
    }
}
