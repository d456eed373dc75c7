/*
 * Handles upload results for MainActivity on the main dispatcher, sending the uploaded file names
 * to signUp or running the failure action.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

internal class OnActivityResultCallback(private val activity: MainActivity) : IUploadCallback {

    override fun onSuccess(code: Int, fileItems: ArrayList<UploadFile>) {
        activity.launchWithMainDispatcher {
            // An empty result is treated like a failed upload.
            if (fileItems.isEmpty()) {
                PopLoading.dismiss(activity)
                ToastUtils.showToast(R.string.upload_failure)
                return@launchWithMainDispatcher
            }
            PopLoading.dismiss(activity)

            // For files a.jpg and b.jpg, the default ", " separator gives "a.jpg;, b.jpg;". The
            // next line turns this into "a.jpg;,b.jpg;".
            var faceFileList = fileItems.joinToString(transform = { "${it.file_name};" })
            faceFileList = faceFileList.replace(" ", "")
            activity.signUp(faceFileList)
        }
    }

    override fun onFailure(code: Int, errorCode: Int, subCode: Int) {
        activity.launchWithMainDispatcher { ReleaseFailureAction(activity).run() }
    }
}
