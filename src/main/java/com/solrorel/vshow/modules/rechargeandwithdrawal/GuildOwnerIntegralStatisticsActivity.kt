/*
 * Shows two pages of integral statistics in a swipeable pager with two tab labels, a sliding
 * indicator under them and a checkbox that switches both pages between two modes. initView builds
 * the two IntegralStatisticsFragment pages and attaches the page listener. Only then is the
 * checkbox listener attached, because it loops over the fragments list. Tab taps set the pager's
 * current item directly. Page scroll callbacks then move the indicator by tabSize pixels per page
 * and recolor the two tab labels.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BugFixedViewPager

import java.util.ArrayList

class GuildOwnerIntegralStatisticsActivity :
    AppBarActivity() {
    /**
     * Last page index recorded by onPageSelected when it differs from the stored one. When
     * scrolling goes idle, the indicator snaps to this index.
     */
    private var pageScrolledPosition = 0
    /**
     * Width of one tab in pixels. Indicator offsets are multiples of it, so page 1 sits exactly
     * one tab width to the right of page 0.
     */
    private val tabSize = ScreenUtil.dp2px(164)
    private val fragments = ArrayList<IntegralStatisticsFragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guild_owner_integral_detail)
        val view =
            LayoutInflater.from(this)
                .inflate(R.layout.statistics_activity_extra_button_layout, null, false)
        setExtraButtonLayout(view)
        setTitle(getString(R.string.integral_statistics))
        val box = findViewById<CheckBox>(R.id.statisticsCheck)
        box.text = getString(R.string.statistics_curr_cycle)
        val view1 = findViewById<TextView>(R.id.personFlowDayTab)
        view1.onClick {
            val pager = findViewById<BugFixedViewPager>(R.id.personFlowViewPager)
            pager.currentItem = 0
        }
        val view2 = findViewById<TextView>(R.id.personFlowPerTab)
        view2.onClick {
            val pager = findViewById<BugFixedViewPager>(R.id.personFlowViewPager)
            pager.currentItem = 1
        }
        initView()
        // Checked passes 0 as the first setType argument and unchecked passes 1, matching the
        // initial setType(1, …) calls in initView. The label swaps to the other cycle string.
        findViewById<CheckBox>(R.id.statisticsCheck).setOnCheckedChangeListener { _, isChecked ->
            for ((i, fragment) in fragments.withIndex()) {
                // The second argument is the page index (0 for the first fragment, 1 for the
                // rest), the same values initView used.
                if (i == 0) {
                    fragment.setType(if (isChecked) 0 else 1, 0)
                } else {
                    fragment.setType(if (isChecked) 0 else 1, 1)
                }
            }
            val box = findViewById<CheckBox>(R.id.statisticsCheck)
            box.text = getString(if (isChecked) R.string.statistics_last_cycle else R.string.statistics_curr_cycle)
        }
    }

    /**
     * Must run before the checkbox listener is used, since it fills fragments. The adapter serves
     * these same instances, so setType calls reach the pages on screen.
     */
    private fun initView() {
        val fragment = IntegralStatisticsFragment()
        fragments.add(fragment)
        fragment.setType(1, 0)

        val fragment1 =  IntegralStatisticsFragment()
        fragments.add(fragment1)
        fragment1.setType(1, 1)

        val pager = findViewById<BugFixedViewPager>(R.id.personFlowViewPager)
        pager.adapter = object : FragmentPagerAdapter(
            supportFragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getItem(position: Int): IntegralStatisticsFragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        findViewById<BugFixedViewPager>(R.id.personFlowViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // The ends 0 and 1 are skipped, so only mid-swipe frames move the indicator. For
                // example, position 0 with offset 0.25 gives translationX = 0.25 * tabSize.
                if (positionOffset > 0 && positionOffset < 1) {
                    val view = findViewById<View>(R.id.personFlowIndicator)
                    view.translationX =
                        position * tabSize + tabSize * positionOffset
                }
            }

            override fun onPageSelected(position: Int) {
                // If no swipe updated pageScrolledPosition first, the indicator is snapped here.
                // Otherwise the new index is stored and the idle callback does the snapping.
                if (pageScrolledPosition == position) {
                    val view = findViewById<View>(R.id.personFlowIndicator)
                    view.translationX = tabSize * position.toFloat()
                } else {
                    pageScrolledPosition = position
                }
                // The selected tab's label turns white and the other gets the disabled color.
                if (position == 0) {
                    findViewById<TextView>(R.id.personFlowDayTab).setTextColor(resources.getColor(R.color.white))
                    findViewById<TextView>(R.id.personFlowPerTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                } else {
                    findViewById<TextView>(R.id.personFlowDayTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                    findViewById<TextView>(R.id.personFlowPerTab).setTextColor(resources.getColor(R.color.white))
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Idle is when a swipe or settle ends. Snapping here fixes any fractional offset
                // left by the last onPageScrolled frame.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    findViewById<View>(R.id.personFlowIndicator).translationX = tabSize * pageScrolledPosition.toFloat()
                }
            }
        })
    }
}
