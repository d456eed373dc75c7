/*
 * Runs after a chat-up send fails: it shows a failure toast, empties the fragment's selection,
 * refreshes the square layout and adapter, then hides the loading popup.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.R
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

class ChatUpFailureCleanup(
        private val fragment: IndexNewerFragment
) : Runnable {
    override fun run() {
        ToastUtils.showToast(R.string.send_fail)
        fragment.chatUpList.clear()
        fragment.checkSquareLayout()
        fragment.nearAdapter.notifyDataSetChanged()
        PopLoading.dismiss(fragment.context!!)
    }
}
