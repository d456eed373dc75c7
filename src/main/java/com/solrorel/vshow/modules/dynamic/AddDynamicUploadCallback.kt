/*
 * Handles the result of uploading a post's photos for AddDynamicActivity and switches to the main
 * dispatcher before touching the UI. On success it joins the uploaded file names and posts them to
 * dynamic/create, together with the text and the activity's selected topic. A reply with no error
 * registers the new item with DynamicManager and closes the activity. A failed upload or an empty
 * file list shows a toast instead, and the PopLoading for the activity is dismissed on every path.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.AddDynamic
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading
import java.util.ArrayList

class AddDynamicUploadCallback(private val activity: AddDynamicActivity,
                               private val content: String) : IUploadCallback {
    override fun onSuccess(s: Int, uploadFiles: ArrayList<UploadFile>) {
        activity.launchWithMainDispatcher{
            // An empty list counts as a failed upload, so no create request is sent.
            if (uploadFiles.isEmpty()){
                ToastUtils.showToast(R.string.upload_failure)
                PopLoading.dismiss(activity)
                return@launchWithMainDispatcher
            }
            Log.d("upload success", "path=" + uploadFiles[0].file_name)
            val sBuilder = StringBuilder()
            // Each name is followed by "|", so files a.jpg and b.jpg give "a.jpg|b.jpg|", with the
            // trailing separator kept.
            for (item in uploadFiles) {
                sBuilder.append(item.file_name)
                sBuilder.append("|")
            }
            post(activity, "dynamic/create")
                    .addParam("photos", sBuilder.toString())
                    .addParam("content", content)
                    .addParam("topic_id", if (activity.selectedTopic == null) "" else activity.selectedTopic?.topicId)
                    .apply {
                        // Image dimensions are sent only when exactly one item is selected.
                        if (activity.mSelectList.size == 1) {
                            addParam("width", activity.imageWidth)
                            addParam("height", activity.imageHeight)
                        }
                        start(AddDynamic::class.java) {
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                DynamicManager.addDynamic(activity, it.data.id)
                                ToastUtils.showToast(R.string.release_success)
                                activity.finish()
                            }
                            // This runs whatever the error code is, so the popup also closes after
                            // a failed request.
                            PopLoading.dismiss(activity)
                        }
                    }
        }

    }

    override fun onFailure(code: Int, errorCode: Int, extra: Int) {
        activity.launchWithMainDispatcher{
            ToastUtils.showToast(R.string.release_failure)
            PopLoading.dismiss(activity)
        }
    }


}
