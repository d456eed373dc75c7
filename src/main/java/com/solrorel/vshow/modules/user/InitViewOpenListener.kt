package com.solrorel.vshow.modules.user

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.util.ToastUtils

/**
 * The SVIP dialog's "open" button: pays for the selected term. A paid term closes the dialog with
 * ACTION_OPEN_SUCCESS; a failed payment leaves it open and marks ACTION_OPEN_FAIL.
 */
class InitViewOpenListener(private val dialog: SVIPDialog) : (View) -> Unit {
    override fun invoke(view: View) {
        val product = dialog.termList.getOrNull(dialog.selectedPosition)
        if (product == null) {
            ToastUtils.showToast(R.string.pay_select_amount_hint)
            return
        }
        VIPPayDialog.show(dialog.activity, dialog.activity.getString(R.string.svip), product)
            .setPayStatusChangedListener { status ->
                when (status) {
                    VIPPayDialog.STATUS_PAY_SUCCESS -> {
                        dialog.dismissAction = SVIPDialog.ACTION_OPEN_SUCCESS
                        dialog.dismiss()
                    }
                    VIPPayDialog.STATUS_PAY_FAILED -> dialog.dismissAction = SVIPDialog.ACTION_OPEN_FAIL
                }
            }
    }
}
