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

import java.util.ArrayList

import kotlin.jvm.functions.Function7

class HomePageOldActivity : BasePageActivity() {

    /**
     * Upload results are handled on the main dispatcher, and both the success and failure paths
     * end by dismissing the loading popup.
     */
    private inner class UploadCallback : IUploadCallback {
        override fun onSuccess(requestTag: Int, fileItems: ArrayList<UploadFile>?) {
            launchWithMainDispatcher {
                // A null or empty file list counts as a failed upload, so nothing is sent to the
                // server.
                if (fileItems.isNullOrEmpty()) {
                    ToastUtils.showToast(R.string.upload_failure)
                    PopLoading.dismiss(this@HomePageOldActivity)
                    return@launchWithMainDispatcher
                }

                // Joins the file names with each followed by "|", e.g. "a.jpg|b.jpg|", trailing
                // separator included.
                val sb = StringBuilder()
                for (uploadFile in fileItems) {
                    sb.append(uploadFile.file_name)
                    sb.append("|")
                }

                post(this@HomePageOldActivity, "photo/create")
                    .addParam("photos", sb.toString())
                    .addParam("created_in", "photo_list")
                    .start(AlbumList::class.java) { response ->
                        if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                            getDataFromServer()
                            homePageAlbumFragment.onAlbumAdded(response.albumList)
                            ToastUtils.showToast(R.string.upload_success)
                        }
                        // The popup is dismissed whether or not the request succeeded.
                        PopLoading.dismiss(this@HomePageOldActivity)
                    }
            }
        }

        override fun onFailure(requestTag: Int, fileIndex: Int, errorCode: Int) {
            uploadFailure()
        }

        private fun uploadFailure() {
            launchWithMainDispatcher {
                ToastUtils.showToast(R.string.upload_failure)
                PopLoading.dismiss(this@HomePageOldActivity)
            }
        }
    }

    companion object {
        /**
         * Ignores all seven arguments.
         */
        private object NoOpLocationCallback : Function7<Boolean, Double, Double, Float, String, String, String, Unit> {
            override fun invoke(p1: Boolean, p2: Double, p3: Double, p4: Float, p5: String, p6: String, p7: String) {}
        }
    }
}
