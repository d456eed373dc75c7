/*
 * Receives an upload result and saves the first uploaded file's name as the user's dating_cover
 * setting. Once the server accepts it, that image is shown on the beforeCover view. An empty file
 * list, an empty file name or an upload failure shows an upload-failed toast on the main
 * dispatcher instead.
 */
package com.solrorel.vshow.modules.avchat

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.RoundImageView

class AVChatActivityUploadCallback(
    private val activity: AVChatActivity
) : IUploadCallback {

    override fun onSuccess(
        subCode: Int,
        fileItems: java.util.ArrayList<UploadFile>
    ) {
        if (!fileItems.isNullOrEmpty()) {
            // Only the first uploaded item is used; any further items are ignored.
            val uploadFile = fileItems[0]
            if (!uploadFile.file_name.isNullOrEmpty()) {
                post(activity, "user/set")
                    .addParam("key", "dating_cover")
                    .addParam("value", uploadFile.file_name)
                    .start {
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            // The tag keeps the file name on the view and is set only after a
                            // NO_ERROR reply; the image loads at 312 by 312.
                            activity.findViewById<RoundImageView>(R.id.beforeCover).tag = uploadFile.file_name
                            ImageLoader.displayImage(
                                activity, uploadFile.file_name,
                                activity.findViewById<RoundImageView>(R.id.beforeCover),
                                312, 312
                            )
                        }
                    }
                // Returning here skips the failure toast, even if the user/set request later
                // fails.
                return
            }
        }
        activity.launchWithMainDispatcher {
            ToastUtils.showToast(R.string.upload_failed)
        }
    }

    override fun onFailure(stateCode: Int, subCode: Int, progress: Int) {
        activity.launchWithMainDispatcher {
            ToastUtils.showToast(R.string.upload_failed)
        }
    }
}
