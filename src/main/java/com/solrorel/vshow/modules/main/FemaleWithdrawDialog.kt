/*
 * Shows a screen built from MsgData.SpecialParams: show() packs the params and a type into Intent
 * extras, and onCreate reads them back to fill the title, amount, unit and text views. The type is
 * stored before initView runs and picks the button label and what a tap does. Type 1 opens
 * IntegralActivity and type 0 logs a tracking event; both then close this screen.
 */
package com.solrorel.vshow.modules.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.MsgData
import com.solrorel.vshow.modules.rechargeandwithdrawal.IntegralActivity
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.PressEffectUtil
import kotlinx.android.synthetic.main.dialog_female_first_money.*

class FemaleWithdrawDialog : RootActivity() {
    companion object {
        /**
         * The extra keys here must match the ones read in onCreate, and type is expected to be 0
         * or 1.
         */
        fun show(context: Context, param: MsgData.SpecialParams, type: Int) {
            context.startActivity(
                Intent(context, FemaleWithdrawDialog::class.java)
                    .putExtra("title", param.title)
                    .putExtra("content", param.content)
                    .putExtra("rmb", param.rmb)
                    .putExtra("tips1", param.tips1)
                    .putExtra("tips2", param.tips2)
                    .putExtra("unit", param.unit)
                    .putExtra("type", type)
            )
        }


    }

    private var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_female_first_money)
        val title = intent.getStringExtra("title") ?: ""
        val content = intent.getStringExtra("content") ?: ""
        val rmb = intent.getStringExtra("rmb") ?: ""
        val tips1 = intent.getStringExtra("tips1") ?: ""
        val tips2 = intent.getStringExtra("tips2") ?: ""
        val unit = intent.getStringExtra("unit") ?: ""
        // A missing type extra falls back to 0, so the button takes the keep-money path.
        type = intent.getIntExtra("type", 0)
        titleTextView.text = title
        incomeTextView.text = rmb
        unitTextView.text = unit
        contentTextView.text = tips1
        // This must run after type is read, since both the button label and the click action
        // depend on it.
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(btn)
    }

    private fun initView() {
        titleTextView.typeface = FontsUtil.centuryGothicBold
        incomeTextView.typeface = FontsUtil.centuryGothicBold
        btn.text = getString(if (type == 1) R.string.withdraw_now else R.string.keep_money)
        btn.onClick {
            // Any type other than 0 or 1 shows the keep_money label, yet a tap matches neither
            // branch and does nothing.
            if (type == 1) {
                startActivity(Intent(this, IntegralActivity::class.java))
                finishAfterTransition()
            }
            if (type == 0) {
                ChannelLibrary.trackingEvent("获得第一桶金(女)")
                finishAfterTransition()
            }
        }
    }


}
