/*
 * Receives the result of a file upload started from the home page and, on success, registers the
 * uploaded file names as photos with the server. Both callbacks switch to the main dispatcher
 * before touching UI, and each branch dismisses the PopLoading indicator once it is done.
 */
package com.solrorel.vshow.modules.user

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.AlbumList
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

class PhotoUploadCallback(private val activity: HomePageActivity) : IUploadCallback {

    override fun onSuccess(uploadType: Int, fileItems: ArrayList<UploadFile>?) {
        launchWithMainDispatcher(activity) {

            // A null or empty list is treated as a failure, the same way onFailure reports it.
            if (fileItems == null || fileItems.isEmpty()) {
                ToastUtils.showToast(R.string.upload_failure)
                PopLoading.dismiss(activity)
            } else {
                val sb = StringBuilder()

                // Joins names with a trailing bar, so files a.jpg and b.jpg become "a.jpg|b.jpg|".
                for (item in fileItems) {
                    sb.append(item.file_name)
                    sb.append("|")
                }

                post(activity, "photo/create")
                        .addParam("photos", sb.toString())
                        .addParam("created_in", "photo_list")
                        .start(AlbumList::class.java) {
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                activity.getDataFromServer()
                                ToastUtils.showToast(R.string.upload_success)
                            }
                            // Dismissed whether or not the create succeeded, so a failed request
                            // also clears the loader.
                            PopLoading.dismiss(activity)
                        }
            }

        }
    }

    override fun onFailure(uploadType: Int, errorCode: Int, reason: Int) {
        launchWithMainDispatcher(activity) {
            ToastUtils.showToast(R.string.upload_failure)
            PopLoading.dismiss(activity)
        }
    }

}
