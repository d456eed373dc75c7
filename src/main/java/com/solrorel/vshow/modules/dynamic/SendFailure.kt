/*
 * After a failed send, shows the failure toast, unticks the select-all box, empties chatUpList,
 * refreshes the layout and rows, and dismisses the loading popup.
 */
package com.solrorel.vshow.modules.dynamic

import android.widget.CheckBox
import com.solrorel.vshow.R
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

/**
 * 发送失败
 */
internal fun SquareActivity.onSendFailure() {
    ToastUtils.showToast(R.string.send_fail)
    findViewById<CheckBox>(R.id.massButton).isChecked = false
    chatUpList.clear()
    checkSquareLayout()
    newerAdapter.notifyDataSetChanged()
    PopLoading.dismiss(this)
}
