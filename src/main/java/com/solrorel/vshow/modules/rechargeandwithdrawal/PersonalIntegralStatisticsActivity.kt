/*
 * Shows integral statistics through an IntegralStatisticsFragment declared in the layout, with a
 * checkbox in the extra button area switching between the current and last cycle. The screen
 * starts in the current cycle, with type 1; checking the box calls setType with 0 and swaps the
 * label.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity

/**
 * 积分统计
 */
class PersonalIntegralStatisticsActivity : AppBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_integral_statistics)
        val view = LayoutInflater.from(this).inflate(R.layout.statistics_activity_extra_button_layout, null, false)
        setExtraButtonLayout(view)
        setTitle(getString(R.string.integral_statistics))

        findViewById<CheckBox>(R.id.statisticsCheck).text = getString(R.string.statistics_curr_cycle)
        // The fragment comes from the content layout, so it can be found right after
        // setContentView; the cast fails if another fragment type is placed there.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment) as IntegralStatisticsFragment
        fragment.setType(1, 0)
        findViewById<CheckBox>(R.id.statisticsCheck).setOnCheckedChangeListener { _, isChecked ->
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment) as IntegralStatisticsFragment
            // Checked selects type 0 with the last-cycle label, and unchecked restores type 1 with
            // the current-cycle label, matching the initial state set above.
            fragment.setType(if (isChecked) 0 else 1, 0)
            findViewById<CheckBox>(R.id.statisticsCheck).text = getString(if (isChecked) R.string.statistics_last_cycle else R.string.statistics_curr_cycle)
        }
    }
}
