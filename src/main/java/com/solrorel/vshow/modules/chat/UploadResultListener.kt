package com.solrorel.vshow.modules.chat

import com.solrorel.vshow.modules.chat.model.ImageMessage
import org.json.JSONObject

/**
 * An image upload in a conversation: the pending message, its JSON content and the chat screen
 * that sends it once the file is stored.
 */
interface UploadResultListener {
    val message: ImageMessage
    val jsonObject: JSONObject
    val chatActivity: ChatActivity
}
