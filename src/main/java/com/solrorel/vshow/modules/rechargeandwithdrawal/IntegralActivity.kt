/*
 * Shows the user's integral balance and withdrawal rule text, with links to detail, statistics and
 * withdrawal screens. The balance is fetched from "user/info" on every onResume, so it refreshes
 * after returning from another screen. The is_chairman flag, first read from the intent and later
 * replaced by the server value, picks which detail and statistics activity the links open.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.IntegralModel
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil

class IntegralActivity : AppBarActivity() {
    /**
     * Read at click time, so the latest value from initData wins over the intent extra.
     */
    private var isChairman = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_integral)
        isChairman = intent.getBooleanExtra("is_chairman", false)
        setTitle(R.string.integral)
        initView()
        // Paired with removePressEffect in onDestroy on the same view.
        PressEffectUtil.addPressEffect(findViewById(R.id.integralWithdrawalButton))
    }

    override fun onResume() {
        super.onResume()
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(findViewById(R.id.integralWithdrawalButton))
    }

    private fun initView() {
        val view = findViewById<TextView>(R.id.integralDetail)
        // Both detail targets receive billType "money".
        view.onClick {
            startActivity(
                Intent(this, if (isChairman) GuildOwnerIntegralDetailActivity::class.java else BillDetailActivity::class.java)
                    .putExtra(
                        "billType",
                        "money"
                    )
            )
        }
        val view1 = findViewById<TextView>(R.id.integralStatistic)
        view1.onClick {
            startActivity(
                Intent(
                    this,
                    if (isChairman) GuildOwnerIntegralStatisticsActivity::class.java else PersonalIntegralStatisticsActivity::class.java
                )
            )
        }
        val view2 = findViewById<TextView>(R.id.integralCount)
        view2.typeface = FontsUtil.centuryGothicBold
        val view3 = findViewById<TextView>(R.id.integralWithdrawalButton)
        view3.onClick {
            startActivity(Intent(this, WithdrawalActivity::class.java))
        }
    }

    private fun initData() {
        val infos = Apis.getApiUserInfo(
            "money",
            "withdraw_info",
            "auth",
            "staff_uid",
            "is_chairman"
        )
        // The fields listed in infos are requested together. Views and isChairman are updated only
        // when the response carries ErrorCode.NO_ERROR; on any other code the screen keeps its
        // previous values.
        post(this@IntegralActivity, "user/info")
            .addParam("infos", infos)
            .start(IntegralModel::class.java) { integralBean ->
                if (integralBean.requestErrorCode == ErrorCode.NO_ERROR) {
                    val view = findViewById<TextView>(R.id.integralCount)
                    // The money value is passed through OtherUtil.format3Num before display.
                    view.text = OtherUtil.format3Num(integralBean.money)
                    val view1 = findViewById<TextView>(R.id.integralRule)
                    view1.text = integralBean.withdraw_info.info
                    isChairman = integralBean.isChairman
                }
            }
    }
}
