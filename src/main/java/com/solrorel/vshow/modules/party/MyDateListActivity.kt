/*
 * Shows the user's own dates in two swipeable lists: one for dates they published and one for
 * dates they applied to, both paged from the user/info endpoint. onCreate builds both
 * RecyclerView2 lists and the two-page pager in initView, registers the update receiver, then
 * requests page 1 of each list. Refresh and load-more change the matching page counter before
 * calling the fetch method, whose result clears, appends or rolls back that counter. Local
 * broadcasts refetch single items through dynamic/view or remove them, and the pager listener
 * moves an indicator bar and recolors the two tab labels.
 */
package com.solrorel.vshow.modules.party

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DateDetail
import com.solrorel.vshow.model.DynamicList
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BugFixedViewPager
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

class MyDateListActivity : AppBarActivity() {
    /**
     * Width of one tab in pixels; the indicator's x offset is this times the page index, so page 1
     * sits one tab width from the left.
     */
    private val tabSize = ScreenUtil.dp2px(164)
    /**
     * Set in receiveAdDownload and used in onDestroy to unregister; null until then.
     */
    private var broadcastManager: LocalBroadcastManager? = null
    private lateinit var releaseRecyclerView2: RecyclerView2
    private lateinit var signUpRecyclerView2: RecyclerView2
    /**
     * Last requested page of the published list; starts at 1 and is reset to 1 on refresh.
     */
    private var page = 1
    private var pageSignUp = 1
    /**
     * Page last reported by onPageSelected, used to snap the indicator back when a drag settles.
     */
    private var pageScrolledPosition: Int = 0
    private lateinit var dateReleaseAdapter: DateAdapter
    private lateinit var dateSignUpAdapter: DateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_date_list)
        setTitle(getString(R.string.date_list_title))
        findViewById<TextView>(R.id.myDateReleaseTab).onClick {
            // Setting currentItem fires onPageSelected, which moves the indicator and recolors the
            // tabs.
            findViewById<BugFixedViewPager>(R.id.myDateViewPager).currentItem = 0
        }
        findViewById<TextView>(R.id.myDateSignUpTab).onClick {
            findViewById<BugFixedViewPager>(R.id.myDateViewPager).currentItem = 1
        }
        // initView runs before the receiver is registered and the fetches start, since both use
        // the lateinit lists and adapters it assigns.
        initView()
        receiveAdDownload()
        getReleaseData()
        getSignUpData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so the receiver stops touching the adapters
        // once the screen is destroyed.
        broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)
    }

    private fun initView() {
        // Counts come from the launching intent and default to 0 when absent, so a tab then reads
        // its label followed by 0.
        val dateCount = intent.getIntExtra("dateCount", 0)
        val applyCount = intent.getIntExtra("applyCount", 0)
        findViewById<TextView>(R.id.myDateReleaseTab).text = getString(R.string.my_date_release) + " " + dateCount
        findViewById<TextView>(R.id.myDateSignUpTab).text = getString(R.string.my_date_sign_up) + " " + applyCount
        // Each call builds a fresh list, so the two pages own separate views, adapters and paging
        // state.
        releaseRecyclerView2 = initRecyclerView()
        signUpRecyclerView2 = initRecyclerView()

        releaseRecyclerView2.setOnLoadStatusChangedListener {
            when (it) {
                LoadStatus.STATUS_REFRESHING -> {
                    // Refresh restarts from page 1; the fetch then clears the adapter before
                    // adding the new rows.
                    page = 1
                    getReleaseData()
                }
                LoadStatus.STATUS_LOADING_MORE -> {
                    // Load-more advances the counter first; if the request fails, the fetch steps
                    // it back.
                    page++
                    getReleaseData()
                }
                else -> {

                }
            }
        }

        signUpRecyclerView2.setOnLoadStatusChangedListener {
            when (it) {
                LoadStatus.STATUS_REFRESHING -> {
                    pageSignUp = 1
                    getSignUpData()
                }
                LoadStatus.STATUS_LOADING_MORE -> {
                    pageSignUp++
                    getSignUpData()
                }
                else -> {

                }
            }
        }
        dateReleaseAdapter = DateAdapter(this)
        dateSignUpAdapter = DateAdapter(this)
        releaseRecyclerView2.adapter = dateReleaseAdapter
        signUpRecyclerView2.adapter = dateSignUpAdapter

        // The two lists are created once and reused as the pages; each page's key object is the
        // view itself, which isViewFromObject checks by equality.
        findViewById<BugFixedViewPager>(R.id.myDateViewPager).adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view: RecyclerView2 = if (position == 0) {
                    releaseRecyclerView2
                } else {
                    signUpRecyclerView2
                }
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Only detaches the list; the same instance is added again when the page is
                // re-instantiated, keeping its adapter.
                container.removeView(obj as View)
            }

            // Page 0 is the published list and page 1 the sign-up list, matching the tab indices
            // used by the click handlers.
            override fun getCount(): Int = 2
        }
        findViewById<BugFixedViewPager>(R.id.myDateViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // When a drag ends back on the same page, onPageSelected does not fire, so the
                // indicator is snapped back to the recorded page here.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    findViewById<View>(R.id.myDateIndicator).translationX = (tabSize * pageScrolledPosition).toFloat()
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (positionOffset > 0 && positionOffset < 1) {
                    // The indicator follows the drag. With a tabSize of 164dp, position 0 at
                    // offset 0.5 puts it 82dp from the left. Offsets of exactly 0 or 1 are
                    // skipped, leaving the final spot to onPageSelected and the idle state.
                    findViewById<View>(R.id.myDateIndicator).translationX = position * tabSize + positionOffset * tabSize
                }
            }

            override fun onPageSelected(position: Int) {
                // The selected page is recorded and the indicator is snapped under its tab.
                findViewById<View>(R.id.myDateIndicator).translationX = (tabSize * position).toFloat()
                // Kept for the idle-state snap in onPageScrollStateChanged.
                pageScrolledPosition = position
                // The selected tab is white and the other uses the disabled color.
                if (position == 0) {
                    findViewById<TextView>(R.id.myDateReleaseTab).setTextColor(resources.getColor(R.color.white))
                    findViewById<TextView>(R.id.myDateSignUpTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                } else {
                    findViewById<TextView>(R.id.myDateReleaseTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                    findViewById<TextView>(R.id.myDateSignUpTab).setTextColor(resources.getColor(R.color.white))
                }
            }

        })

    }

    private fun receiveAdDownload() {
        broadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.solrorel.vshow.action.updateDate")
        // The receiver only hears this one action, delivered in-process through
        // LocalBroadcastManager.
        broadcastManager!!.registerReceiver(mAdDownLoadReceiver, intentFilter)
    }

    private fun getReleaseData() {
        // Requests one page of the published dates for the stored uid.
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("dynamic_list"))
                .addParam("data_type", 2)
                .addParam("page", page)
                .addParam("uid", PreferencesManager.uid)
                .start<DynamicList> {
                    var status = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Page 1 replaces the list; later pages append.
                        if (page == 1) {
                            dateReleaseAdapter.clear()
                        }

                        // A null or empty page ends paging; on page 1 this also leaves the cleared
                        // list empty.
                        if (it.dynamic_list.isNullOrEmpty()) {
                            status = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            dateReleaseAdapter.addAll(it.dynamic_list)
                        }
                    } else {
                        // Undoes the load-more increment so the next attempt asks for the same
                        // page: a failed load of page 3 sets the counter back to 2, and the next
                        // load-more requests 3 again. Page 1 is never lowered.
                        if (page > 1) {
                            page--
                        }
                        status = LoadStatus.STATUS_LOAD_FAILED
                    }
                    // Each outcome ends with one status: NORMAL after a non-empty page,
                    // NO_MORE_DATA after an empty one, LOAD_FAILED on error.
                    releaseRecyclerView2.loadStatus = status
                }
    }

    private fun getSignUpData() {
        // Same flow as getReleaseData, but with its own counter and adapter, and filtered by type
        // all and publish_type apply instead of the uid.
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("dynamic_list"))
                .addParam("data_type", 2)
                .addParam("type", "all")
                .addParam("page", pageSignUp)
                .addParam("publish_type", "apply")
                .start<DynamicList> {
                    var status = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (pageSignUp == 1) {
                            dateSignUpAdapter.clear()
                        }

                        if (it.dynamic_list.isNullOrEmpty()) {
                            status = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            dateSignUpAdapter.addAll(it.dynamic_list)
                        }
                    } else {
                        if (pageSignUp > 1) {
                            pageSignUp--
                        }
                        status = LoadStatus.STATUS_LOAD_FAILED
                    }
                    signUpRecyclerView2.loadStatus = status
                }
    }

    /**
     * Builds a full-size vertical list with overscroll effects turned off.
     */
    private fun initRecyclerView(): RecyclerView2 {
        val recyclerView2 = RecyclerView2(this)
        recyclerView2.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        recyclerView2.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView2.overScrollMode = View.OVER_SCROLL_NEVER
        (recyclerView2.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        return recyclerView2
    }

    // Keeps both lists in sync with date updates broadcast from other screens
    private val mAdDownLoadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A broadcast without an id only scrolls both lists to the top.
            if (intent.hasExtra("id")) {
                val dynamicId = intent.getStringExtra("id")!!
                // followUser compares the id against each sign-up item's creator uid rather than
                // the date id, and updates every match, not just the first.
                val followUser = intent.getStringExtra("action") == "followUser"
                if (followUser) {
                    val isFollow = intent.getIntExtra("isFollow", 0)
                    for ((i, date) in dateSignUpAdapter.getAll().withIndex()) {
                        if (date.created_by_user.uid.toString() == dynamicId) {
                            date.created_by_user.isFav = isFollow
                            dateSignUpAdapter.updateDynamic(i, date)
                        }
                    }
                } else if (intent.getStringExtra("action") == "addDate") {
                    // A newly added date is fetched and inserted into the published list only; the
                    // -1 position is unused on the add path.
                    getDate(dynamicId, true, -1, 0)
                } else {
                    var releasePos = -1
                    // The loop does not stop at a match, so with duplicates the last index wins;
                    // -1 means the date is not in this list.
                    for ((i, date) in dateReleaseAdapter.getAll().withIndex()) {
                        if (date.id == dynamicId) {
                            releasePos = i
                        }
                    }

                    if (releasePos > -1) {
                        // delete removes the row locally with no request; any other action
                        // refetches the date and replaces it at the found index.
                        if (intent.getStringExtra("action") == "delete") {
                            dateReleaseAdapter.removeData(releasePos)
                        } else {
                            getDate(dynamicId, false, releasePos, 0)
                        }
                    }

                    // The sign-up list is checked independently, so a date present in both lists
                    // is updated or removed in both.
                    var signUpPos = -1
                    for ((i, date) in dateSignUpAdapter.getAll().withIndex()) {
                        if (date.id == dynamicId) {
                            signUpPos = i
                        }
                    }

                    if (signUpPos > -1) {
                        if (intent.getStringExtra("action") == "delete") {
                            dateSignUpAdapter.removeData(signUpPos)
                        } else {
                            getDate(dynamicId, false, signUpPos, 1)
                        }
                    }
                }
            } else {
                releaseRecyclerView2.fastScrollToTop()
                signUpRecyclerView2.fastScrollToTop()
            }
        }
    }

    /**
     * type selects the adapter, 0 for published and anything else for sign-up; isAdd chooses
     * insertion over replacement at pos. A failed request changes nothing.
     */
    private fun getDate(dynamicId: String, isAdd: Boolean, pos: Int, type: Int) {
        post(this, "dynamic/view")
                .addParam("id", dynamicId)
                .start<DateDetail> {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (isAdd) {
                            if (type == 0) {
                                dateReleaseAdapter.addNewDynamic(it.data)
                            } else {
                                dateSignUpAdapter.addNewDynamic(it.data)
                            }
                        } else {
                            if (type == 0){
                                dateReleaseAdapter.updateDynamic(pos, it.data)
                            } else {
                                dateSignUpAdapter.updateDynamic(pos, it.data)
                            }
                        }
                    }
                }
    }
}
