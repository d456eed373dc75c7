/*
 * Shows the release-failure toast, then dismisses the loading popup for the activity.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.R
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

fun showAddDynamicFailure(activity: AddDynamicActivity) {
    ToastUtils.showToast(R.string.release_failure)
    PopLoading.dismiss(activity)
}
