/*
 * Shows a person's coin flow for the current or previous month as two swipeable pages: a per-day
 * summary list and a paged detail list. Each page is a RecyclerView2 built in code and filled by a
 * POST request whose reply replaces or extends an ArrayList that the matching adapter reads. Both
 * requests send `current` as is_current, so toggling the month check box refetches both lists. The
 * detail list shares `page` with its loader: refresh resets it to 1, load-more raises it, and a
 * failed load lowers it again. An indicator under the two tabs moves by translationX in steps of
 * tabSize as the pager scrolls.
 */
package com.solrorel.vshow.modules.guild

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.DynamicDrawableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DayFlowList
import com.solrorel.vshow.model.NoticeText
import com.solrorel.vshow.model.PreFlowList
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.SpannableStringUtil
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.activity_person_flow.*
import kotlinx.android.synthetic.main.item_person_day.view.*
import kotlinx.android.synthetic.main.item_person_per.view.*

class PersonFlowActivity: RootActivity() {
    // 1 = current month, 0 = last month
    private var current = 1
    // Detail page to request next; page 1 replaces preFlowList, any higher page appends to it.
    private var page = 1

    private lateinit var dayRecyclerView2: RecyclerView2
    private lateinit var preRecyclerView2: RecyclerView2

    // Width of one tab in pixels; the indicator sits at tabSize * n for page n.
    private val tabSize = ScreenUtil.dp2px(164)
    // Last page reported by onPageSelected; the idle scroll state uses it to snap the indicator.
    private var pageScrolledPosition = 0

    private lateinit var dayAdapter: DayAdapter
    private lateinit var preAdapter: PreAdapter

    // Backing list for DayAdapter, cleared and refilled on each successful day request.
    private var dayFlowList = ArrayList<DayFlowList.Flow>()
    // Backing list for PreAdapter, accumulated across detail pages.
    private var preFlowList = ArrayList<PreFlowList.Flow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_flow)
        (personFlowTopLine.layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
        personFlowBack.onClick {
            finish()
        }
        // page is reset to 1 before getPreData so switching months replaces the detail list
        // instead of appending the other month's rows; getDayData does not use page, so its
        // earlier call is unaffected.
        personFlowCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            current = if (isChecked) 0 else 1
            personFlowCheck.text = getString(if (isChecked) R.string.last_month else R.string.current_month)
            getDayData()
            page = 1
            getPreData()
        }
        personFlowDayTab.onClick {
            personFlowViewPager.setCurrentItem(0)
        }
        personFlowPerTab.onClick {
            personFlowViewPager.setCurrentItem(1)
        }
        // Must run before the first fetches, because their callbacks touch the lateinit adapters
        // and recycler views.
        initView()
        getDayData()
        getPreData()
        // Paired with removePressEffect in onDestroy.
        PressEffectUtil.addPressEffect(personFlowBack)
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(personFlowBack)
    }

    private fun initView() {
        dayRecyclerView2 = initRecyclerView()
        preRecyclerView2 = initRecyclerView()
        // The day list arrives in one response, so it has neither pull-to-refresh nor load-more;
        // the detail list keeps load-more.
        dayRecyclerView2.setEnablePullToRefresh(false)
        dayRecyclerView2.setEnableLoadMore(false)
        preRecyclerView2.setEnablePullToRefresh(false)
        dayAdapter = DayAdapter()
        preAdapter = PreAdapter()
        dayRecyclerView2.setAdapter(dayAdapter)
        preRecyclerView2.setAdapter(preAdapter)
        // Refetches the whole day list when the view enters the refreshing state.
        dayRecyclerView2.setOnLoadStatusChangedListener { loadStatus ->
            if (loadStatus == LoadStatus.STATUS_REFRESHING) {
                getDayData()
            }
        }
        // Refresh restarts at page 1 and load-more asks for the next page; getPreData undoes the
        // increment if the request fails.
        preRecyclerView2.setOnLoadStatusChangedListener { loadStatus ->
            if (loadStatus == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getPreData()
            } else if (loadStatus == LoadStatus.STATUS_LOADING_MORE) {
                page++
                getPreData()
            }
        }
        // The pager shows the two prebuilt recycler views directly, so instantiateItem returns the
        // view itself and isViewFromObject just compares it with the key.
        personFlowViewPager.adapter = (object: PagerAdapter(){
            override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Position 0 is the day list; any other position gets the detail list.
                val view = if(position == 0) dayRecyclerView2 else preRecyclerView2
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun getCount(): Int = 2
        })
        personFlowViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // When a swipe settles, snaps the indicator to the exact slot of the selected
                    // page.
                    personFlowIndicator.translationX = (tabSize * pageScrolledPosition).toFloat()
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Moves the indicator only for offsets strictly between 0 and 1; e.g. position 0
                // with offset 0.5 places it at half of tabSize.
                if(positionOffset > 0 && positionOffset < 1) {
                    personFlowIndicator.translationX = position * tabSize + (tabSize * positionOffset)
                }
            }

            override fun onPageSelected(position: Int) {
                // If the selected page matches the stored one, it places the indicator at once;
                // otherwise it stores the page and the idle callback places it.
                if(pageScrolledPosition == position) {
                    personFlowIndicator.translationX = (tabSize * position).toFloat()
                } else {
                    pageScrolledPosition = position
                }
                // The selected tab is drawn white and the other in the disabled colour.
                if(position == 0) {
                    personFlowDayTab.setTextColor(resources.getColor(R.color.white))
                    personFlowPerTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                } else {
                    personFlowDayTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                    personFlowPerTab.setTextColor(resources.getColor(R.color.white))
                }
            }
        })
    }

    private fun getDayData() {
        post(this, "trade-union/stat-person-day")
                .addParam("is_current", current)
                .start(DayFlowList::class.java) {
                    // On error the previous list is kept; in every case the status becomes
                    // no-more-data, which also ends a refresh state.
                    if(it.requestErrorCode == ErrorCode.NO_ERROR) {
                        dayFlowList.clear()
                        // Null or empty data leaves the list empty after the clear.
                        if(!it.data.isNullOrEmpty()) {
                            dayFlowList.addAll(it.data!!)
                        }
                        dayAdapter.notifyDataSetChanged()
                    }
                    dayRecyclerView2.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
                }
    }

    private fun getPreData() {
        post(this, "trade-union/stat-person-detail")
                .addParam("is_current", current)
                .addParam("page", page)
                .start(PreFlowList::class.java) {
                    // Success with rows gives STATUS_NORMAL, success without rows gives
                    // STATUS_NO_MORE_DATA, and failure gives STATUS_LOAD_FAILED; e.g. page 3
                    // failing drops page to 2, so the next load-more asks for 3 again.
                    val loadStatus = if(it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Only the first page replaces existing rows.
                        if(page == 1) {
                            preFlowList.clear()
                        }
                        val status = if(!it.data.isNullOrEmpty()) {
                            preFlowList.addAll(it.data!!)
                            LoadStatus.STATUS_NORMAL
                        } else {
                            LoadStatus.STATUS_NO_MORE_DATA
                        }
                        preAdapter.notifyDataSetChanged()
                        status
                    } else {
                        if(page > 1)page--
                        LoadStatus.STATUS_LOAD_FAILED
                    }
                    preRecyclerView2.setLoadStatus(loadStatus)
                }
    }

    private fun initRecyclerView(): RecyclerView2{
        val rv = RecyclerView2(this)
        // -1 is MATCH_PARENT for width and height, so each list fills its pager page.
        rv.layoutParams = ViewGroup.LayoutParams(-1,-1)
        rv.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        // Turns off the overscroll glow at the list edges.
        rv.overScrollMode = View.OVER_SCROLL_NEVER
        return rv
    }

    private inner class DayAdapter: RecyclerView.Adapter<DayViewHolder>() {

        private val inflater = LayoutInflater.from(this@PersonFlowActivity)

        override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
            holder.apply {
                date.text = dayFlowList[position].date
                // Positive values get a "+" prefix, others show as-is: 5 becomes "+5", 0 stays
                // "0", -3 stays "-3".
                value.text = if(dayFlowList[position].coins > 0) "+${dayFlowList[position].coins}" else dayFlowList[position].coins.toString()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder
        = DayViewHolder(inflater.inflate(R.layout.item_person_day, parent, false))

        override fun getItemCount(): Int
        = dayFlowList.size
    }

    // Fonts are set once when the holder is created rather than on every bind.
    private inner class DayViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val date = itemView.itemPersonDayDate
        val value = itemView.itemPersonDayValue

        init {
            date.typeface = FontsUtil.centuryGothicRegular
            value.typeface = FontsUtil.centuryGothicBold
        }
    }

    private inner class PreAdapter: RecyclerView.Adapter<PreViewHolder>() {
        private val inflater = LayoutInflater.from(this@PersonFlowActivity)

        override fun onBindViewHolder(holder: PreViewHolder, position: Int) {
            holder.apply {
                val flow = preFlowList[position]
                date.text = flow.created_at_text
                // expend_coins is a string parsed only to pick the sign; a value that does not
                // parse counts as 0 and is shown unchanged, e.g. "12.5" becomes "+12.5" while "-4"
                // stays "-4".
                value.text = if((flow.expend_coins.toDoubleOrNull() ?: 0.0) > 0) "+${flow.expend_coins}" else flow.expend_coins
                // custom_text is turned into JSON and wrapped in NoticeText, which builds the
                // styled title.
                val customText = NoticeText(JSONUtil.toJSON(flow.custom_text))
                // Lets clickable spans in the title react to taps.
                title.movementMethod = LinkMovementMethod.getInstance()
                val ssb = SpannableStringBuilder()
                ssb.append(SpannableStringUtil.makeSpannableStringTags(this@PersonFlowActivity,
                        customText.content, 0.6f, DynamicDrawableSpan.ALIGN_BOTTOM))
                // The title uses NoticeText's spannable in the accent colour; a null result shows
                // an empty title.
                title.text = customText.getSpannableString(this@PersonFlowActivity, null,
                        R.color.colorAccent) ?: ""
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreViewHolder
        = PreViewHolder(inflater.inflate(R.layout.item_person_per, parent, false))

        override fun getItemCount(): Int
        = preFlowList.size

    }

    // Holds the title, date and value views of one detail row, with fonts applied once at
    // creation.
    private inner class PreViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val title = itemView.itemPersonPerTitle
        val date = itemView.itemPersonPerDate
        val value = itemView.itemPersonPerValue

        init {
            value.typeface = FontsUtil.centuryGothicBold
            date.typeface = FontsUtil.centuryGothicRegular
        }
    }
}
