/*
 * Handles the upload result for an image message. A usable file name hands off to
 * UploadSuccessTask on the main dispatcher. Anything else stores the message through
 * chatMessageManager with state -1.
 */
package com.solrorel.vshow.modules.chat

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.modules.chat.model.ImageMessage
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.util.ToastUtils
import org.json.JSONObject

/**
 * @description : 上传文件回调
 */
class OnActivityResultUploadCallback(
    private val activity: ChatActivity,
    override val message: ImageMessage,
    override val jsonObject: JSONObject
) :
    IUploadCallback, UploadResultListener {
    override val chatActivity: ChatActivity get() = activity

    override fun onSuccess(code: Int, fileItems: ArrayList<UploadFile>) {
        // An empty list, or a null or empty first file name, counts as failure even inside
        // onSuccess. Only the first item is checked.
        if (fileItems.isEmpty() || (fileItems[0].file_name == null || fileItems[0].file_name!!.isEmpty())) {
            ToastUtils.showToast(R.string.upload_failure)
            // Same failure marking as onFailure: state -1 and the current time.
            message.message!!.state = -1
            message.message!!.createTime = System.currentTimeMillis()
            activity.chatMessageManager.addOrUpdate(message)
            return
        }
        launchWithMainDispatcher(activity) { UploadSuccessTask(this@OnActivityResultUploadCallback, fileItems).execute() }
    }

    override fun onFailure(code: Int, errorCode: Int, subCode: Int) {
        message.message!!.state = -1
        message.message!!.createTime = System.currentTimeMillis()
        activity.chatMessageManager.addOrUpdate(message)
    }
}
