/*
 * Shows two pageable, refreshable lists of bill records in a two-page ViewPager. Page 0 is
 * requested with is_union "0" and page 1 with is_union "1", and both are filtered by the bill type
 * taken from the intent. Each list has its own RecyclerView2, adapter, backing list and page
 * counter. Load-status callbacks from each RecyclerView2 call that list's fetch method, which
 * fills the list and sends back a new status. Two tab labels switch pages, and an indicator view
 * follows the pager's scroll under them.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.BillList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.activity_guild_owner_integral_detail.*

class GuildOwnerIntegralDetailActivity : AppBarActivity() {
    // Both views are built in code by initRecyclerView rather than inflated, and the pager adapter
    // returns them as pages 0 and 1.
    private lateinit var personalRecyclerView2: RecyclerView2
    private lateinit var guildRecyclerView2: RecyclerView2
    // Page counters are 1-based: set to 1 on refresh, incremented before a load-more request, and
    // decremented again if that request fails.
    private var personalPage = 1
    private var guildPage = 1
    private lateinit var personalAdapter: IntegralDetailAdapter
    private lateinit var guildAdapter: IntegralDetailAdapter
    // The adapters receive these lists, and the lists are only changed in place. That is why
    // notifyDataSetChanged is enough to show new data.
    private var personalList : ArrayList<BillList.BillData> = ArrayList()
    private var guildList :ArrayList<BillList.BillData> = ArrayList()
    // Defaults to "money" unless the intent carries a billType extra. The value goes to both
    // adapters and into the type and infos request parameters.
    private var billType:String = "money"
    // Index of the page last reported by onPageSelected. The indicator snaps to this index when
    // scrolling goes idle.
    private var pageScrolledPosition = 0
    // Pixel distance the indicator moves for one page.
    private val tabSize = ScreenUtil.dp2px(82*2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read before setContentView, so the adapters created in initView already see
        // the final billType.
        if(intent.hasExtra("billType")){
            billType = intent.getStringExtra("billType")!!
        }
        setContentView(R.layout.activity_guild_owner_integral_detail)
        setTitle(getString(R.string.integral_record))
        // Tab clicks only change the pager item, and the page-change listener then updates the
        // colours and the indicator.
        personFlowDayTab.onClick {
            personFlowViewPager.currentItem = 0
        }
        personFlowPerTab.onClick {
            personFlowViewPager.currentItem = 1
        }
        // initView must run first, because it assigns the lateinit views that the next two calls
        // use.
        initView()
        // The fast-scroll-complete listener set in initView sets the list to refreshing and loads
        // page 1.
        personalRecyclerView2.fastScrollToTop()
        guildRecyclerView2.fastScrollToTop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun initView() {
        personalRecyclerView2 = initRecyclerView()
        guildRecyclerView2 = initRecyclerView()
        personalAdapter = IntegralDetailAdapter(this, personalList,billType)
        guildAdapter = IntegralDetailAdapter(this, guildList,billType)
        personalRecyclerView2.setAdapter(personalAdapter)
        guildRecyclerView2.setAdapter(guildAdapter)
        // Sets the refreshing status and fetches page 1 once a fast scroll to the top finishes.
        personalRecyclerView2.setFastScrollToTopCompleteListener {
            personalRecyclerView2.setLoadStatus(LoadStatus.STATUS_REFRESHING)
            personalPage = 1
            getPersonalDataFromServer()
        }
        // Only REFRESHING and LOADING_MORE start a request, and other statuses are ignored. The
        // counter is incremented before the fetch, so the request asks for the next page.
        personalRecyclerView2.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                personalPage = 1
                getPersonalDataFromServer()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                personalPage++
                getPersonalDataFromServer()
            }
        }

        guildRecyclerView2.setFastScrollToTopCompleteListener {
            guildRecyclerView2.setLoadStatus(LoadStatus.STATUS_REFRESHING)
            guildPage = 1
            getGuildDataFromServer()
        }
        guildRecyclerView2.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                guildPage = 1
                getGuildDataFromServer()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                guildPage++
                getGuildDataFromServer()
            }
        }
        // The same two views are reused as pages. instantiateItem returns the view itself, so
        // isViewFromObject can compare the two directly.
        personFlowViewPager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = if (position == 0)
                    personalRecyclerView2
                else
                    guildRecyclerView2
                // destroyItem removes the view, so it has no parent when it is added again.
                // Android's addView would throw otherwise.
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun getCount(): Int {
                return 2
            }
        }
        personFlowViewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
                // When scrolling settles, the indicator snaps to a whole tab position, which
                // removes any fractional offset left by onPageScrolled.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    personFlowIndicator.translationX = pageScrolledPosition * tabSize.toFloat()
                }
            }
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Follows the drag in proportion to the offset. For example, position 0 with
                // offset 0.5 gives 0.5 × tabSize. The exact values 0 and 1 are left to the
                // snapping code.
                if (positionOffset > 0 && positionOffset < 1) {
                    personFlowIndicator.translationX = position * tabSize + tabSize * positionOffset
                }
            }

            override fun onPageSelected(position: Int) {
                // Reselecting the current page snaps at once. A new page is only recorded here,
                // and the idle state does the snap.
                if (pageScrolledPosition == position) {
                    personFlowIndicator.translationX = position * tabSize.toFloat()
                } else {
                    pageScrolledPosition = position
                }
                if (position == 0) {
                    personFlowDayTab.setTextColor(resources.getColor(R.color.white))
                    personFlowPerTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                } else {
                    personFlowDayTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                    personFlowPerTab.setTextColor(resources.getColor(R.color.white))
                }
            }
        })
    }

    // Each call returns a new vertical list that fills its page and has no overscroll effect.
    private fun initRecyclerView(): RecyclerView2 {
        return RecyclerView2(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            this.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
                context, LinearLayoutManager.VERTICAL, false
            )
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    // Requests one page of records with is_union "0", and the callback merges the result into
    // personalList.
    private fun getPersonalDataFromServer() {
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("coin_log_list", billType))
            .addParam("type",billType)
            .addParam("flow","all")
            .addParam("is_union","0")
            .addParam("page", personalPage)
            .start(BillList::class.java) {
                var status = LoadStatus.STATUS_NORMAL
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // A page-1 response clears the list even when it brings no records, so an
                    // empty refresh shows an empty list marked NO_MORE_DATA.
                    if (personalPage == 1) {
                        personalList.clear()
                    }
                    val bills = it.billList
                    if (bills.isNullOrEmpty()) {
                        status = LoadStatus.STATUS_NO_MORE_DATA
                    } else {
                        // Later pages drop entries already present, as judged by BillData
                        // equality, so overlapping pages add no duplicates.
                        if (personalPage == 1)
                            personalList.addAll(bills)
                        else
                            personalList.addAll(bills.filter { b -> !personalList.contains(b) })
                    }
                    personalAdapter.notifyDataSetChanged()
                } else {
                    // Rolls the page back so the next load-more requests the failed page again.
                    // Page 1 is never reduced below 1.
                    if (personalPage > 1) {
                        --personalPage
                    }
                    status = LoadStatus.STATUS_LOAD_FAILED
                }
                // NORMAL is sent back when records arrived, so the view can offer loading more.
                personalRecyclerView2.setLoadStatus(status)
            }
    }

    // Same flow as getPersonalDataFromServer, using guildList, guildPage and is_union "1". Changes
    // to one method likely need the same change in the other.
    private fun getGuildDataFromServer() {
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("coin_log_list", billType))
            .addParam("type", billType)
            .addParam("flow","all")
            .addParam("is_union","1")
            .addParam("page", guildPage)
            .start(BillList::class.java) {
                var status = LoadStatus.STATUS_NORMAL
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    if (guildPage == 1) {
                        guildList.clear()
                    }
                    val bills = it.billList
                    if (bills.isNullOrEmpty()) {
                        status = LoadStatus.STATUS_NO_MORE_DATA
                    } else {
                        if (guildPage == 1)
                            guildList.addAll(bills)
                        else
                            guildList.addAll(bills.filter { b -> !guildList.contains(b) })
                    }
                    guildAdapter.notifyDataSetChanged()
                } else {
                    if (guildPage > 1) {
                        --guildPage
                    }
                    status = LoadStatus.STATUS_LOAD_FAILED
                }
                guildRecyclerView2.setLoadStatus(status)
            }
    }

}
