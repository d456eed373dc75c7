/*
 * Shows guild coin flow for the current or the previous month on two swipeable pages: one lists
 * daily totals and one lists per-member totals. Each page is a RecyclerView2 built in code and
 * handed to the ViewPager by an inline PagerAdapter, and a tab indicator slides with the swipe.
 * The month checkbox sets current, which getDayData and getPreData both send as is_current. Each
 * fetch replaces its backing list on success and notifies its adapter. The adapters are inner
 * classes that read dayFlowList and preFlowList directly, so those lists must be refilled before
 * notifyDataSetChanged is called.
 */
package com.solrorel.vshow.modules.guild

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DayFlowList
import com.solrorel.vshow.model.MemberFlowList
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BugFixedViewPager
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

class GuildFlowActivity : RootActivity() {
    /**
     * Width of one tab in pixels. The indicator moves by this much per page, so page 1 rests at
     * translationX = tabSize and page 0 rests at 0.
     */
    private val tabSize = ScreenUtil.dp2px(164)
    /**
     * Last selected page, kept so the indicator can be snapped back to that tab's rest position
     * when a drag settles.
     */
    private var pageScrolledPosition = 0
    /**
     * Month flag sent as is_current. It starts at 1, matching the unchecked box, so the first load
     * asks for this month.
     */
    private var current = 1
    private lateinit var dayRecyclerView2: RecyclerView2
    private lateinit var preRecyclerView2: RecyclerView2
    private lateinit var dayAdapter: DayAdapter
    private lateinit var preAdapter: PreAdapter
    private var dayFlowList = ArrayList<DayFlowList.Flow>()
    private var preFlowList = ArrayList<MemberFlowList.Flow>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The top line is pushed down by the status bar height so the header is not drawn beneath
        // it.
        setContentView(R.layout.activity_person_flow)
        (findViewById<View>(R.id.personFlowTopLine).layoutParams as ConstraintLayout.LayoutParams)
            .topMargin = ScreenUtil.statusBarHeight
        findViewById<ImageView>(R.id.personFlowBack)
            .onClick {
                this@GuildFlowActivity.finish()
            }
        // Toggling the month reloads both pages, not just the visible one, so switching tabs
        // afterwards still shows data for the same month.
        findViewById<CheckBox>(R.id.personFlowCheck).setOnCheckedChangeListener { buttonView, isChecked ->
            // checked means last month, sent as is_current = 0
            current = if (isChecked) 0 else 1
            findViewById<CheckBox>(R.id.personFlowCheck).apply {
                text = getString(if (isChecked) R.string.last_month else R.string.current_month)
            }
            getDayData()
            getPreData()
        }
        findViewById<TextView>(R.id.personFlowDayTab).onClick {
            findViewById<BugFixedViewPager>(R.id.personFlowViewPager).currentItem = 0
        }
        findViewById<TextView>(R.id.personFlowPerTab).onClick {
            findViewById<BugFixedViewPager>(R.id.personFlowViewPager).currentItem = 1
        }
        // Must run before the first fetch, because the fetch callbacks use dayAdapter and the
        // recycler views, which are lateinit and are assigned only inside initView.
        initView()
        getDayData()
        getPreData()
        // Paired with removePressEffect in onDestroy on the same back button.
        PressEffectUtil.addPressEffect(findViewById(R.id.personFlowBack))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the press effect that onCreate added to the back button.
        PressEffectUtil.removePressEffect(findViewById(R.id.personFlowBack))
    }

    private fun initView() {
        findViewById<TextView>(R.id.personFlowTitle).text = getString(R.string.guild_flowing)
        findViewById<TextView>(R.id.personFlowPerTab).text = getString(R.string.statistics_member)
        // Each call builds a new list view, so the two pages get separate instances.
        dayRecyclerView2 = initRecyclerView()
        preRecyclerView2 = initRecyclerView()
        dayRecyclerView2.apply {
            // Pull-to-refresh and load-more are turned off, so the refresh listener below only
            // reacts if STATUS_REFRESHING is set some other way.
            setEnablePullToRefresh(false)
            setEnableLoadMore(false)
            setOnLoadStatusChangedListener {
                if (it == LoadStatus.STATUS_REFRESHING) {
                    getDayData()
                }
            }
        }
        preRecyclerView2.apply {
            setEnablePullToRefresh(false)
            setEnableLoadMore(false)
            setOnLoadStatusChangedListener {
                if (it == LoadStatus.STATUS_REFRESHING) {
                    getPreData()
                }
            }
        }
        dayAdapter = DayAdapter()
        preAdapter = PreAdapter()
        dayRecyclerView2.adapter = dayAdapter
        preRecyclerView2.adapter = preAdapter
        findViewById<BugFixedViewPager>(R.id.personFlowViewPager).apply {
            // The pages are the two existing recycler views rather than views built per position.
            // instantiateItem adds the one for the position (0 is the day list, any other value
            // the member list), and destroyItem removes it so the same instance can be added again
            // later.
            adapter = object : PagerAdapter() {
                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                    // The page object returned by instantiateItem is the view itself, so a plain
                    // equality check matches them.
                    return view == `object`
                }

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val view = if (position == 0) dayRecyclerView2 else preRecyclerView2
                    container.addView(view)
                    return view
                }

                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    container.removeView(`object` as View)
                }

                override fun getCount(): Int {
                    return 2
                }
            }
        }

        findViewById<BugFixedViewPager>(R.id.personFlowViewPager).addOnPageChangeListener(object :
            androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // When a drag ends, the indicator snaps to the exact rest position of the selected
                // tab, clearing any fractional offset left by onPageScrolled.
                if (state == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE) {
                    findViewById<View>(R.id.personFlowIndicator).translationX = (tabSize * pageScrolledPosition).toFloat()
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Offsets of exactly 0 or 1 are skipped and left to onPageSelected and the idle
                // snap. Example: position 0 with offset 0.25 puts the indicator at 0.25 * tabSize,
                // a quarter of the way toward the member tab.
                if (positionOffset > 0 && positionOffset < 1) {
                    findViewById<View>(R.id.personFlowIndicator).translationX =
                        position * tabSize + tabSize * positionOffset
                }
            }

            override fun onPageSelected(position: Int) {
                // move the indicator to the rest position of the selected tab
                findViewById<View>(R.id.personFlowIndicator).translationX =
                    (tabSize * position).toFloat()
                pageScrolledPosition = position
                // The selected tab's label turns white and the other tab's label uses
                // disabledTextColor.
                if (position == 0) {
                    findViewById<TextView>(R.id.personFlowDayTab).setTextColor(
                        resources.getColor(R.color.white)
                    )
                    findViewById<TextView>(R.id.personFlowPerTab).setTextColor(
                        resources.getColor(R.color.disabledTextColor)
                    )
                } else {
                    findViewById<TextView>(R.id.personFlowDayTab).setTextColor(
                        resources.getColor(R.color.disabledTextColor)
                    )
                    findViewById<TextView>(R.id.personFlowPerTab).setTextColor(
                        resources.getColor(R.color.white)
                    )
                }
            }

        })
    }

    private fun getDayData() {
        post(this, "trade-union/stat-union-day")
            .addParam("is_current", current)
            .start(DayFlowList::class.java) {
                // Old rows are cleared only when the request succeeds, so a failed reload keeps
                // showing the previous data. A null or empty data field leaves the list empty.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    dayFlowList.clear()
                    it.data?.apply {
                        if (!isEmpty()) {
                            dayFlowList.addAll(this)
                        }
                    }
                    dayAdapter.notifyDataSetChanged()
                }
                // Set whether or not the request succeeded, so the list's loading state ends after
                // every reply.
                dayRecyclerView2.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
            }
    }

    private fun getPreData() {
        post(this, "trade-union/stat-union-member")
            .addParam("is_current", current)
            .start(MemberFlowList::class.java) {
                // Same flow as getDayData, applied to the member list and its adapter.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    preFlowList.clear()
                    it.data?.apply {
                        if (!isEmpty()) {
                            preFlowList.addAll(this)
                        }
                    }
                    preAdapter.notifyDataSetChanged()
                }
                preRecyclerView2.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
            }
    }

    private fun initRecyclerView(): RecyclerView2 {
        return RecyclerView2(this).apply {
            // MATCH_PARENT lets each list fill its pager page.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    private inner class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.itemPersonDayDate)
        val value: TextView = itemView.findViewById(R.id.itemPersonDayValue)

        /**
         * Fonts are set once per holder here rather than on every bind.
         */
        init {
            date.typeface = FontsUtil.centuryGothicRegular
            value.typeface = FontsUtil.centuryGothicBold
        }

    }

    /**
     * Reads dayFlowList directly. getDayData keeps the same list instance and only clears and
     * refills it, so the count reported here follows each reload.
     */
    private inner class DayAdapter : RecyclerView.Adapter<DayViewHolder>() {
        private val inflater = LayoutInflater.from(this@GuildFlowActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
            return DayViewHolder(inflater.inflate(R.layout.item_person_day, parent, false))
        }

        override fun getItemCount(): Int {
            return dayFlowList.size
        }

        override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
            holder.date.text = dayFlowList[position].date
            // Positive totals get a leading plus sign and other values print as they are, so 5
            // shows "+5", 0 shows "0" and -3 shows "-3".
            holder.value.text =
                if (dayFlowList[position].coins > 0) "+" + dayFlowList[position].coins else dayFlowList[position].coins.toString()
        }

    }

    private inner class PreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: RoundImageView = itemView.findViewById(R.id.itemGuildMemberAvatar)
        val title: TextView = itemView.findViewById(R.id.itemGuildMemberTitle)
        val id: TextView = itemView.findViewById(R.id.itemGuildMemberID)
        val value: TextView = itemView.findViewById(R.id.itemGuildMemberValue)

        init {
            value.typeface = FontsUtil.centuryGothicBold
            id.typeface = FontsUtil.centuryGothicRegular
        }
    }

    /**
     * Reads preFlowList directly, which getPreData clears and refills in place before notifying
     * this adapter.
     */
    private inner class PreAdapter : RecyclerView.Adapter<PreViewHolder>() {
        private val inflater = LayoutInflater.from(this@GuildFlowActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreViewHolder {
            return PreViewHolder(inflater.inflate(R.layout.item_guild_member_flow, parent, false))
        }

        override fun getItemCount(): Int {
            return preFlowList.size
        }

        override fun onBindViewHolder(holder: PreViewHolder, position: Int) {
            preFlowList[position].let {
                ImageLoader.displayImage(this@GuildFlowActivity, it.avatar, holder.avatar, 168, 168)
                // The uid is shown after an "ID:" prefix, so uid 1024 displays as "ID:1024".
                holder.id.text = "ID:" + it.uid
                holder.title.text = it.nickname
                // coins arrives as text and is shown as is unless positive. Decimal values such as
                // "1.5" are compared as numbers; text that is not a number is shown as is.
                holder.value.text = if ((it.coins.toDoubleOrNull() ?: 0.0) > 0) "+" + it.coins else it.coins
            }
        }
    }
}
