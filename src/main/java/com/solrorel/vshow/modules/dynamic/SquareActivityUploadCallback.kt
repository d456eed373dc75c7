/*
 * Handles the result of uploading a photo before it is sent to the group in SquareActivity. If the
 * first uploaded file has a non-empty name, that name is added to the shared JSONObject and
 * sendGroupPhoto runs on the main dispatcher. Any other result, and onFailure, stores a failed
 * ImageMessage for each user in activity.chatUpList except the current uid. It then calls
 * onSendFailure on the main dispatcher. The activity, path and JSON are all supplied at
 * construction.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.model.ImageMessage
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.util.ToastUtils

import java.util.ArrayList

import org.json.JSONObject

/**
 * Desc: 广场发聊天照片活动上传图片回调
 */
class SquareActivityUploadCallback : IUploadCallback {
    lateinit var activity: SquareActivity
    lateinit var imagePath: String
    lateinit var jsonObject: JSONObject

    constructor(activity: SquareActivity, imagePath: String, jsonObject: JSONObject) {
        this.activity = activity
        this.imagePath = imagePath
        this.jsonObject = jsonObject
    }

    override fun onSuccess(requestCode: Int, fileItems: ArrayList<UploadFile>) {
        // Only the first file is checked. An empty list, or a null or empty file_name, counts as
        // an upload failure even when onSuccess is called.
        if (fileItems.isNotEmpty() && !fileItems[0].file_name.isNullOrEmpty()) {
            //上传成功, 发送图片消息
            activity.launchWithMainDispatcher {
                // This changes the same JSONObject the constructor received, so its holder also
                // sees the "filename" key.
                jsonObject.put("filename", fileItems[0].file_name)
                activity.sendGroupPhoto(jsonObject)
            }
            return
        }
        //上传失败
        ToastUtils.showToast(R.string.upload_failure)
        for (userInfoBean in (activity.chatUpList)) {
            // The current user is skipped, so a list holding only the sender saves nothing but
            // still reports failure.
            if (userInfoBean.uid != (PreferencesManager.uid)) {
                val imageMessage = ImageMessage(userInfoBean.uid, userInfoBean.avatar
                        , userInfoBean.nickname, imagePath, jsonObject)
                // State -1 marks the message as failed, the same value the send-result handlers
                // use.
                imageMessage.message!!.state = (-1)
                imageMessage.message!!.createTime = (System.currentTimeMillis())
                ChatMessageManager.getInstance().addOrUpdate(imageMessage)
            }
        }
        activity.launchWithMainDispatcher { activity.onSendFailure() }
    }

    /**
     * requestCode, retried and retryLimit are not read here.
     */
    override fun onFailure(requestCode: Int, retried: Int, retryLimit: Int) {
        for (userInfoBean in activity.chatUpList) {
            if (userInfoBean.uid != PreferencesManager.uid) {
                val imageMessage = ImageMessage(userInfoBean.uid, userInfoBean.avatar
                        , userInfoBean.nickname, imagePath, jsonObject)
                imageMessage.message!!.state = -1;
                imageMessage.message!!.createTime = System.currentTimeMillis()
                ChatMessageManager.getInstance().addOrUpdate(imageMessage)
            }
        }
        activity.launchWithMainDispatcher { activity.onSendFailure() }
    }

}
