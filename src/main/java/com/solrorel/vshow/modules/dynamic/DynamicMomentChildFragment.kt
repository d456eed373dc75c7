/*
 * Shows a paged staggered grid of moments loaded from the "user/info" endpoint and keeps it in
 * step with local broadcasts. Every list load goes through getDataFromServer, which reads the
 * shared page and type fields. Refresh, fast-scroll-to-top and the first lazy load reset page to
 * 1, and load-more increments it. The adapter is cleared only when a page-1 response succeeds, so
 * a failed refresh keeps the old items. The broadcast receiver is registered in initView and
 * unregistered in onDestroy, and it adds, deletes or reloads single moments, fetching them through
 * getDynamic.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.model.DynamicList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.fragment_moment.*

class DynamicMomentChildFragment : BaseFragment() {

    // Set only by receiveAdDownload, and nullable so onDestroy skips unregistering when initView
    // never ran.
    private var broadcastManager: LocalBroadcastManager? = null
    // A 1-based page sent to the server; it is rolled back after a failed load-more, so the next
    // attempt asks for the same page.
    private var page = 1

    // The filter sent with every request and checked by the receiver; it stays empty until
    // onLazyLoad copies the "type" argument into it.
    private var type = ""

    private lateinit var momentItemAttributes: OtherUtil.GridViewItemAttributes

    private lateinit var momentAdapter: MomentAdapter

    override val layoutId: Int get() {
        return R.layout.fragment_moment
    }

    override fun initView() {
        // Sizing is computed from the screen width minus 28dp, with 162dp and 2dp passed
        // alongside; only spanCount is read here, and the whole object goes to the adapter.
        momentItemAttributes =
            OtherUtil.calcGridViewItemAttributes(
                ScreenUtil.screenWidth - ScreenUtil.dp2px(28),
                ScreenUtil.dp2px(162),
                ScreenUtil.dp2px(2),
                2
            )

        // Orientation 1 is vertical, so the span count sets the number of columns and the list
        // scrolls downward.
        val layoutManager = StaggeredGridLayoutManager(momentItemAttributes.spanCount, 1)
        momentList.layoutManager = layoutManager
        momentList.setFocusableInTouchMode(false)
        (momentList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // Pull-to-refresh restarts at page 1 and load-more asks for the next page; other statuses
        // are ignored.
        momentList.setOnLoadStatusChangedListener {
            when (it) {
                LoadStatus.STATUS_REFRESHING -> {
                    page = 1
                    getDataFromServer()
                }

                LoadStatus.STATUS_LOADING_MORE -> {
                    page++
                    getDataFromServer()
                }
                else -> {}
            }
        }
        // Runs once fastScrollToTop finishes, so every scroll-to-top, from onLazyLoad or from a
        // broadcast without an id, ends in a full reload from page 1.
        momentList.setFastScrollToTopCompleteListener {
            page = 1
            momentList.setLoadStatus(LoadStatus.STATUS_REFRESHING)
            getDataFromServer()
        }

        // The host activity must be a RootActivity, or this cast throws.
        momentAdapter = MomentAdapter(activity as RootActivity, momentItemAttributes)
        momentList.adapter = momentAdapter

        receiveAdDownload()
    }

    override val title: String get() {
        // Reads the argument directly rather than the type field, so the title is correct even
        // before onLazyLoad runs; unknown types get an empty title.
        return when (arguments!!.getString("type", "")) {
            "all" -> VShowApplication.getInstance().getString(R.string.newest)
            "hot" -> VShowApplication.getInstance().getString(R.string.hot)
            else -> ""
        }
    }

    override fun onLazyLoad() {
        type = arguments!!.getString("type", type)

        page = 1
        // The reload is started by the fast-scroll-complete listener, not here.
        momentList.fastScrollToTop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with receiveAdDownload, so the fragment stops receiving broadcasts once it is
        // destroyed.
        broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)
    }

    fun onRangeChanged(range: Float) {
        try {
            // Pull-to-refresh is allowed only when range is exactly 0, so 0.3f disables it; any
            // Throwable from the call is swallowed.
            momentList.setEnablePullToRefresh(range == 0f)
        } catch (ignore: Throwable) {
        }
    }

    private fun getDataFromServer() {
        post("user/info")
            .addParam("infos", Apis.getApiUserInfo("dynamic_list"))
            .addParam("data_type", 3)
            .addParam("type", type)
            .addParam("page", page)
            .start(DynamicList::class.java) {
                // Remains STATUS_NORMAL unless the response is empty or has failed.
                var status = LoadStatus.STATUS_NORMAL
                if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                    // Clearing waits until a page-1 response succeeds, so a failed refresh keeps
                    // the items already shown.
                    if (page == 1) {
                        momentAdapter.clear()
                    }
                    // A null or empty list marks the end of data: if page 4 returns an empty list,
                    // nothing is added and no-more-data is shown.
                    if (it.dynamic_list == null || it.dynamic_list.isEmpty()) {
                        status = LoadStatus.STATUS_NO_MORE_DATA
                    } else {
                        momentAdapter.addAll(it.dynamic_list)
                    }
                } else {
                    // If loading page 3 fails, page drops back to 2 and the next load-more raises
                    // it to 3 again; page 1 is never lowered.
                    if (page > 1) {
                        page--
                    }
                    status = LoadStatus.STATUS_LOAD_FAILED
                }
                momentList.setLoadStatus(status)
            }
    }

    private fun receiveAdDownload() {
        broadcastManager = LocalBroadcastManager.getInstance(activity!!)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.solrorel.vshow.action.updateMoment")
        broadcastManager!!.registerReceiver(mAdDownLoadReceiver, intentFilter)
    }

    private fun getDynamic(id: String, isAdd: Boolean, pos: Int) {
        post("dynamic/view")
            .addParam("id", id)
            .addParam("page", 1)
            .start(DynamicDetail::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    if (isAdd) {
                        momentAdapter.addNewDynamic(it.data)
                    } else {
                        // Uses the last item whose id matches; if the moment has left the list
                        // meanwhile, the fetched data is dropped.
                        val current = momentAdapter.getAll().indexOfLast { dynamic -> dynamic.id == id }
                        if (current > -1) momentAdapter.updateDynamic(current, it.data)
                    }
                }
            }
    }

    // Handles the "updateMoment" action; an intent without an "id" extra only scrolls to the top,
    // which reloads page 1.
    private val mAdDownLoadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.hasExtra("id")) {
                val id = intent.getStringExtra("id")!!
                when (intent.getStringExtra("action")) {
                    "addMoment" -> {
                        if (type == "all") {
                            // 获取一下这条动态
                            getDynamic(id, true, -1)
                        }
                    }

                    else -> {
                        // Scans the whole list, so pos ends as the last index with this id, or -1
                        // when the id is absent; absent ids are ignored for every action.
                        var pos = -1
                        momentAdapter.getAll().forEachIndexed { index, dynamic ->
                            if (dynamic.id == id) {
                                pos = index
                            }
                        }
                        if (pos > -1) {
                            // Any action other than "delete" and "addMoment" refetches the moment
                            // and replaces it in place.
                            when (intent.getStringExtra("action")) {
                                "delete" -> {
                                    momentAdapter.removeData(pos)
                                }

                                else -> {
                                    getDynamic(id, false, pos)
                                }
                            }
                        }
                    }
                }
            } else {
                // 滑动到第一页
                momentList.fastScrollToTop()
            }
        }
    }
}
