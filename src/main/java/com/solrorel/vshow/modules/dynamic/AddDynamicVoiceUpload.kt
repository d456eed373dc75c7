/*
 * Publishes a voice dynamic in two steps. It first uploads the recording through AliOSS to the
 * vshow-file bucket, then on success posts dynamic/create with the audio path, the activity's
 * voiceLength, the text and the selected topic. Result handling and popup dismissal run through
 * launchWithMainDispatcher.
 */
package com.solrorel.vshow.modules.dynamic

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.OSSResult
import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.AddDynamic
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.AliOSS
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

/**
 * Returns immediately; every outcome arrives later through the OSS callback below.
 */
fun uploadVoiceFile(activity:AddDynamicActivity, localFilePath:String, content:String){
    AliOSS.getInstance(activity).asyncPutObjectFromFile("vshow-file", localFilePath, activity.voicePath, object :
        OSSCompletedCallback<OSSRequest, OSSResult> {
        override fun onSuccess(request: OSSRequest?, result: OSSResult) {
            // audio_url carries localFilePath, the same string passed to the upload call.
            var postRequest = post(activity, "dynamic/create")
                .addParam("audio_url", localFilePath)
                .addParam("audio_duration", activity.voiceLength)
                .addParam("content", content)
            // topic_id is an empty string when no topic is selected.
            postRequest.addParam("topic_id",if (activity.selectedTopic != null) activity.selectedTopic?.topicId else "")
                .start(AddDynamic::class.java) {
                    launchWithMainDispatcher(activity) {
                        // Only NO_ERROR registers the new id with DynamicManager, shows
                        // release_success and closes the screen; any other code leaves it open.
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            DynamicManager.addDynamic(activity, it.data.id)
                            ToastUtils.showToast(R.string.release_success)
                            activity.finish()
                        }
                        // Runs after either outcome, so the loading popup closes once the request
                        // answers.
                        PopLoading.dismiss(activity)
                    }
                }
        }

        // On an upload failure only the popup is dismissed: no toast appears, no create request is
        // sent, and the exceptions are not inspected.
        override fun onFailure(request: OSSRequest?, clientException: ClientException?, serviceException: ServiceException?) {
            launchWithMainDispatcher(activity) {
                PopLoading.dismiss(activity)
            }
        }
    })
}
