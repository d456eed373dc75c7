/*
 * Shows money statistics for three periods (day, week, month) as three charts in a ViewPager, with
 * clickable tabs and an indicator that slides under them. A caller passes two request flags
 * through setType. The fragment then posts them to "user/stat-money", either at once if it is
 * already added or later from initView. Entry 0 of the response's money list feeds the day chart,
 * entry 1 the week chart and entry 2 the month chart, and all three share one color list. Only the
 * visible chart is filled when data arrives; the others are filled when their page is selected.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.StatisticsList
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BugFixedViewPager
import com.solrorel.vshow.widgets.StatisticsChartView
import kotlinx.android.synthetic.main.fragment_integral_statistics.*

class IntegralStatisticsFragment : BaseFragment() {

    // Both flags are sent as request params. When isCurrent is 1 the tabs show current-period
    // labels; any other value shows previous-period labels.
    private var isCurrent = 0
    private var isUnion = 0

    // Width of one tab in pixels. The indicator's translationX is the page index times this, so
    // page 2 sits at 2 * tabSize.
    private val tabSize = ScreenUtil.dp2px(109)

    // Each chart is created once in initView, and the adapter re-adds the same instance, so data
    // set on a chart stays with it across swipes.
    private lateinit var dayChartView: StatisticsChartView
    private lateinit var weekChartView: StatisticsChartView
    private lateinit var monthChartView: StatisticsChartView

    // Last page recorded by onPageSelected. When scrolling goes idle, the indicator snaps to this
    // index.
    private var pageScrolledPosition: Int = 0

    // Cached from the last successful response and empty until then. onPageSelected checks the
    // sizes so a chart is skipped when its entry is missing.
    private var moneyList: ArrayList<StatisticsList.Data.MoneyData> = arrayListOf()
    private var colorList: ArrayList<String> = arrayListOf()

    override val layoutId: Int get() {
        return R.layout.fragment_integral_statistics
    }

    override fun initView() {
        integralStatisticDayTab.onClick {
            integralStatisticViewPager.currentItem = 0
        }
        integralStatisticWeekTab.onClick {
            integralStatisticViewPager.currentItem = 1
        }
        integralStatisticMonthTab.onClick {
            integralStatisticViewPager.currentItem = 2
        }
        // The !! operator throws if the fragment has no context at this point.
        dayChartView = StatisticsChartView(context!!)
        weekChartView = StatisticsChartView(context!!)
        monthChartView = StatisticsChartView(context!!)

        // The adapter returns the chart views themselves as page keys. getCount is 3, so only
        // positions 0 to 2 occur, and any position above 1 maps to the month chart.
        integralStatisticViewPager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = when (position) {
                    0 -> {
                        dayChartView
                    }
                    1 -> {
                        weekChartView
                    }
                    else -> {
                        monthChartView
                    }
                }
                container.addView(view)
                return view
            }

            // This only detaches the view. The chart and its data remain in the field for the next
            // instantiateItem.
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun getCount(): Int {
                return 3
            }
        }
        integralStatisticViewPager.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Removes any fraction left by onPageScrolled so the indicator lands exactly under
                // a tab.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    integralStatisticIndicator.translationX = (tabSize * pageScrolledPosition).toFloat()
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Moves the indicator in proportion to the drag. For example, position 0 with
                // offset 0.5 gives 0.5 * tabSize, halfway between the day and week tabs. Whole
                // offsets are left to the snapping code.
                if (positionOffset > 0 && positionOffset < 1) {
                    integralStatisticIndicator.translationX =
                        position * tabSize + tabSize * positionOffset
                }
            }

            override fun onPageSelected(position: Int) {
                // Re-selecting the stored page snaps the indicator at once. A new page is only
                // recorded here, and the idle state snaps to it.
                if (pageScrolledPosition == position) {
                    integralStatisticIndicator.translationX = (tabSize * position).toFloat()
                } else {
                    pageScrolledPosition = position
                }
                // Turns the selected tab white and the others grey, then fills that page's chart
                // from the cache. The month page, for example, needs at least three entries.
                when (position) {
                    0 -> {
                        integralStatisticDayTab.setTextColor(resources.getColor(R.color.white))
                        integralStatisticWeekTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                        integralStatisticMonthTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                        if (moneyList.size > 0) {
                            dayChartView.setData(moneyList[0], colorList)
                        }
                    }
                    1 -> {
                        integralStatisticDayTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                        integralStatisticWeekTab.setTextColor(resources.getColor(R.color.white))
                        integralStatisticMonthTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                        if (moneyList.size > 1) {
                            weekChartView.setData(moneyList[1], colorList)
                        }
                    }
                    else -> {
                        integralStatisticDayTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                        integralStatisticWeekTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                        integralStatisticMonthTab.setTextColor(resources.getColor(R.color.white))
                        if (moneyList.size > 2) {
                            monthChartView.setData(moneyList[2], colorList)
                        }
                    }
                }
            }
        })
        // setType ran before the view existed, so the deferred request starts here.
        if (typeBeforeAdded) getDataFormServer()
    }

    fun setType(isCurrent: Int, isUnion: Int) {
        this.isCurrent = isCurrent
        this.isUnion = isUnion
        // A page that a pager adds later asks once it is added (initView).
        if (isAdded) getDataFormServer() else typeBeforeAdded = true
    }

    private var typeBeforeAdded = false

    // The tab labels are updated whatever the error code is. Only a NO_ERROR response replaces the
    // cached lists and fills a chart.
    private fun getDataFormServer() {
        post("user/stat-money")
            .addParam("is_current", isCurrent)
            .addParam("is_union", isUnion)
            .start(StatisticsList::class.java) {
                integralStatisticDayTab.text =
                    getString(if (isCurrent == 1) R.string.statistics_data_day else R.string.statistics_data_yesterday)
                integralStatisticWeekTab.text =
                    getString(if (isCurrent == 1) R.string.statistics_data_week else R.string.statistics_data_last_week)
                integralStatisticMonthTab.text =
                    getString(if (isCurrent == 1) R.string.current_month else R.string.last_month)

                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    moneyList = it.data.money_list
                    colorList = it.data.color_list

                    // Only the visible page's chart is filled here. The other pages get their
                    // entry from moneyList in onPageSelected.
                    val position = integralStatisticViewPager.currentItem
                    if (it.data.money_list.size > position) {
                        when (position) {
                            0 -> {
                                dayChartView.setData(
                                    it.data.money_list[position],
                                    it.data.color_list
                                )
                            }
                            1 -> {
                                weekChartView.setData(
                                    it.data.money_list[position],
                                    it.data.color_list
                                )
                            }
                            2 -> {
                                monthChartView.setData(
                                    it.data.money_list[position],
                                    it.data.color_list
                                )
                            }
                        }
                    }
                }
            }
    }
}
