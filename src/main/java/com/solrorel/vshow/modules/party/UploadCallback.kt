/*
 * Handles upload results for the date detail screen on the main dispatcher. On success it closes
 * the loading popup and passes the uploaded file names to activity.signUp as one string. An empty
 * file list or a failure instead shows the upload-failure toast and closes the popup.
 */
package com.solrorel.vshow.modules.party

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

class UploadCallback(private val activity: DateDetailActivity) : IUploadCallback {
    override fun onSuccess(uploadId: Int, fileItems: ArrayList<UploadFile>) {
        activity.launchWithMainDispatcher {
            if (fileItems.isEmpty()) {
                PopLoading.dismiss(activity)
                ToastUtils.showToast(R.string.upload_failure)
                return@launchWithMainDispatcher
            }
            PopLoading.dismiss(activity)
            // joinToString separates with ", ", so removing spaces turns names a and b into "a,b";
            // spaces inside names are removed too.
            val md5List = fileItems.joinToString { it.file_name }.replace(" ", "")
            activity.signUp(md5List)
        }
    }

    override fun onFailure(uploadId: Int, errorCode: Int, errorType: Int) {
        activity.launchWithMainDispatcher {
            ToastUtils.showToast(R.string.upload_failure)
            PopLoading.dismiss(activity)
        }
    }
}
