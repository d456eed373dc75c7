/*
 * Receives the result of a video upload and continues publishing. It uploads the cover at
 * activity.videoCoverPath, then posts dynamic/create with both returned file names, the video
 * metadata held on the activity, the text and the topic. Any failed or empty upload shows a toast
 * and dismisses the loading popup on the main dispatcher, while a successful creation finishes the
 * activity.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.AddDynamic
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

/**
 * content is the dynamic's text, captured at construction and sent unchanged in the create
 * request.
 */
class AddDynamicVideoUploadCallback(private val activity:AddDynamicActivity,
                               private val content:String) : IUploadCallback {

    override fun onSuccess(code: Int, fileItems: ArrayList<UploadFile>) {
        // A result counts as failed when the list is empty or its first item's file_name is null
        // or empty, and only the first item is ever used.
        if (fileItems.size < 1 || fileItems[0].file_name == null || fileItems[0].file_name.isEmpty()) {
            launchWithMainDispatcher(activity) {
                ToastUtils.showToast(R.string.upload_failure)
                PopLoading.dismiss(activity)
            }
            return
        }
        // Kept so the nested cover callback can send it as video_url once the cover finishes.
        val videoUrl = fileItems[0].file_name
        // The video is uploaded; upload its cover next, then create the dynamic
        UploadTaskManager.getInstance().addTask(UploadTask2(activity.videoCoverPath), object : IUploadCallback {
            override fun onSuccess(code: Int, fileItems: ArrayList<UploadFile>) {
                if (fileItems.size < 1 || fileItems[0].file_name == null || fileItems[0].file_name.isEmpty()) {
                    launchWithMainDispatcher(activity) {
                        ToastUtils.showToast(R.string.upload_failure)
                        PopLoading.dismiss(activity)
                    }
                    return
                }
                Log.d("upload success", "path=" + fileItems[0].file_name)
                // Each value is read from activity fields at this moment, so they must already be
                // set when the cover upload completes; topic_id falls back to an empty string when
                // no topic is selected.
                post(activity, "dynamic/create")
                    .addParam("video_cover", fileItems[0].file_name)
                    .addParam("video_url", videoUrl)
                    .addParam("video_length", activity.videoLength)
                    .addParam("width", activity.videoWidth)
                    .addParam("height", activity.videoHeight)
                    .addParam("rotation", activity.videoRotation)
                    .addParam("content", content)
                    .addParam("topic_id", if (activity.selectedTopic != null) activity.selectedTopic?.topicId else "")
                    .start(AddDynamic::class.java) {
                        // DynamicManager is told the new id from the response before the toast,
                        // and the activity is finished only on NO_ERROR.
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            DynamicManager.addDynamic(activity, it.data.id)
                            ToastUtils.showToast(R.string.release_success)
                            activity.finish()
                        }
                        // Runs for every response, so the loading popup closes whether creation
                        // succeeded or not.
                        PopLoading.dismiss(activity)
                    }
            }

            // A failed cover upload shows release_failure, the same message as a failed video
            // upload.
            override fun onFailure(code: Int, reason: Int, attempt: Int) {
                launchWithMainDispatcher(activity) {
                    ToastUtils.showToast(R.string.release_failure)
                    PopLoading.dismiss(activity)
                }
            }
        })
    }

    /**
     * On a video upload failure the cover is never uploaded and no create request is sent; code,
     * reason and attempt are ignored.
     */
    override fun onFailure(code: Int, reason: Int, attempt: Int) {
        launchWithMainDispatcher(activity) {
            ToastUtils.showToast(R.string.release_failure)
            PopLoading.dismiss(activity)
        }
    }
}
