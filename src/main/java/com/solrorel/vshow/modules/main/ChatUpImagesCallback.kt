/*
 * Handles the outcome of uploading one image that is sent as a greeting to every user in the
 * fragment's chatUpList. If the upload returns a usable remote file name, the file list goes to
 * SendGroupPhotoTask on the main dispatcher. Otherwise, and on an outright upload failure, each
 * listed user other than the current one gets an ImageMessage stored with failed state, and
 * ChatUpFailureCleanup then runs on the main dispatcher.
 */
package com.solrorel.vshow.modules.main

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

class ChatUpImagesCallback(val fragment: IndexNewerFragment, val imagePath: String?, val jsonObject: JSONObject?) : IUploadCallback{
    override fun onSuccess(requestId: Int, fileItems: ArrayList<UploadFile>) {//上传成功，并获取远程路径
        // Only the first item's file_name is checked: an empty list, a null name or an empty name
        // all take the failure branch.
        if (fileItems.isNotEmpty() && fileItems[0].file_name != null && !fileItems[0].file_name!!.isEmpty()) {
            fragment.launchWithMainDispatcher { SendGroupPhotoTask(fragment, jsonObject!!, fileItems).run() }
        } else {
            ToastUtils.showToast(R.string.upload_failure)//上传图片失败
            for (user in fragment.chatUpList) {
                if (user.uid == PreferencesManager.uid) {//如果是自己，就不发通知
                    continue
                }
                // With no remote path, the failed record keeps the local imagePath.
                ChatMessageManager.getInstance().addOrUpdate(ImageMessage(user.uid, user.avatar, user.nickname, imagePath!!, jsonObject!!)
                        .apply
                         {
                            // -1 is the same failed state that SendPhotoResult writes, and 1 marks
                            // success.
                            message!!.state = -1//发送失败
                            message!!.createTime = System.currentTimeMillis()
                        })
            }
            // Cleanup is queued only after every failed record has been stored.
            fragment.launchWithMainDispatcher { ChatUpFailureCleanup(fragment).run() }
        }
    }

    /**
     * Unlike the empty-name branch, this path shows no toast.
     */
    override fun onFailure(requestId: Int, errorCode: Int, statusCode: Int) {
        for (user in fragment.chatUpList) {
            if (user.uid == PreferencesManager.uid) {//如果是自己，就不发通知
                continue
            }
            ChatMessageManager.getInstance().addOrUpdate(ImageMessage(user.uid, user.avatar, user.nickname, imagePath!!, jsonObject!!).apply
            {
                this.message!!.state = -1//发送失败
                message!!.createTime = System.currentTimeMillis()
            })
        }
        fragment.launchWithMainDispatcher { ChatUpFailureCleanup(fragment).run() }
    }
}
