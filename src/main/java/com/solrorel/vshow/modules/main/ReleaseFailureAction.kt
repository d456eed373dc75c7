/*
 * Reports a failed release with a toast and closes the loading popup held on the activity.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.R
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

class ReleaseFailureAction(private val activity: MainActivity) {
    fun run() {
        ToastUtils.showToast(R.string.release_failure)
        PopLoading.dismiss(activity)
    }
}
