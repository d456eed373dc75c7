package com.solrorel.vshow.modules.user

import android.app.Activity
import android.content.Intent
import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.util.ToastUtils
import kotlinx.android.synthetic.main.activity_vip.*

/**
 * The VIP page's "open / renew" button: pays for the term selected on the page shown (SVIP or
 * VIP). A paid term reloads the page and sets the result RESULT_OK with "action"
 * STATUS_PAY_SUCCESS for the screen that opened this one.
 */
class VipOpenClickListener(private val activity: VIPActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        val isSvip = activity.vipViewpager.currentItem == 0
        val typeData = activity.vipList.getOrNull(if (isSvip) activity.svipIndex else activity.vipIndex)
        val product = typeData?.productList?.getOrNull(
            if (isSvip) activity.svipSelectedPosition else activity.vipSelectedPosition
        )
        if (typeData == null || product == null) {
            ToastUtils.showToast(R.string.pay_select_amount_hint)
            return
        }
        VIPPayDialog.show(activity, typeData.title, product, activity.inviter)
            .setPayStatusChangedListener { status ->
                if (status == VIPPayDialog.STATUS_PAY_SUCCESS) {
                    activity.setResult(Activity.RESULT_OK, Intent().putExtra("action", status))
                    activity.initData()
                }
            }
    }
}
