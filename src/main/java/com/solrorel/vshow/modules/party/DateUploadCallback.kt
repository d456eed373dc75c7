/*
 * Receives the result of a file upload started from DateListActivity and handles it on the main
 * dispatcher by closing the loading popup. A non-empty result becomes one comma-separated string
 * of uploaded file names, which is passed to signUp.
 */
package com.solrorel.vshow.modules.party

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading
import java.util.ArrayList

class DateUploadCallback(private val activity: DateListActivity) : IUploadCallback {

    override fun onSuccess(taskId: Int, fileItems: ArrayList<UploadFile>) {
        activity.launchWithMainDispatcher {
            if (fileItems.isEmpty()) {
                ToastUtils.showToast(R.string.upload_failure)
                PopLoading.dismiss(activity)
            } else {
                PopLoading.dismiss(activity)
                val targets = arrayListOf<String>()
                fileItems.forEach {
                    targets.add(it.file_name)
                }
                // joinToString separates items with ", ", so names a.jpg and b.jpg become "a.jpg,
                // b.jpg" and then "a.jpg,b.jpg". The replace also strips any other space in the
                // names.
                activity.signUp(targets.joinToString().replace(" ", ""))
            }
        }
    }

    override fun onFailure(taskId: Int, errorCode: Int, errorType: Int) {
        activity.launchWithMainDispatcher {
            ToastUtils.showToast(R.string.release_failure)
            PopLoading.dismiss(activity)
        }
    }
}
