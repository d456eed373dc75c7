/*
 * Reports a failed upload with a toast and dismisses the PopLoading popup for the activity.
 */
package com.solrorel.vshow.modules.user

import com.solrorel.vshow.R
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

/** 上传失败 */
internal fun showUploadFailure(activity: HomePageOldActivity){
    ToastUtils.showToast(R.string.upload_failure)
    PopLoading.dismiss(activity)
}
