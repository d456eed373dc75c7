/*
 * Shows a paged list of date posts in a RecyclerView2 and keeps it in sync with local broadcasts.
 * A pull-to-refresh or load-more status sets page and calls getDataFromServer, which replaces or
 * extends the adapter's items and reports the result back as a LoadStatus. onLazyLoad, backTop and
 * screen never fetch directly: they reset page and scroll to the top, and the fast-scroll-complete
 * listener then requests page 1. The broadcast receiver follows, removes, refetches or adds single
 * items through getDate. It uses the lateinit dateAdapter, so initView must run before any
 * broadcast or response arrives.
 */
package com.solrorel.vshow.modules.party

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DateDetail
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.DynamicList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

/**
 * 约会列表
 */
class DateChildFragment : BaseFragment() {
    /**
     * gender, city and time are the filters that screen sets, and every request sends them; page
     * is 1-based and goes back to 1 before any full reload.
     */
    private var gender = 0
    private var city: String = ""
    private var time: String = ""
    private var page = 1
    /**
     * This is read from the "type" argument, sent as date_type, and compared with a fetched date's
     * type in getDate.
     */
    private var type: String = ""
    private var fragmentTitle = ""
    override val layoutId: Int
        get() = R.layout.fragment_dynamic_child

    /**
     * This fetches nothing here: fastScrollToTop ends in the fast-scroll-complete listener, which
     * sets the refreshing status and requests page 1.
     */
    override fun onLazyLoad() {
        type = arguments?.getString("type", type)!!
        page = 1
        view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).fastScrollToTop()
    }

    private lateinit var dateAdapter: DateAdapter
    override fun initView() {
        view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).isFocusableInTouchMode = false
        (view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Load-more increments page before the request, and getDataFromServer undoes that
        // increment if the request fails.
        view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).setOnLoadStatusChangedListener {
            if (it === LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (it === LoadStatus.STATUS_LOADING_MORE) {
                page++
                getDataFromServer()
            }
        }

        view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).setFastScrollToTopCompleteListener {
            page = 1
            view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).loadStatus = LoadStatus.STATUS_REFRESHING
            getDataFromServer()
        }
        dateAdapter = DateAdapter(activity as RootActivity)
        view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).adapter = dateAdapter
        receiveAdDownload()
    }

    override val title: String
        get() = fragmentTitle

    override fun onDestroy() {
        super.onDestroy()
        if (broadcastManager != null) {
            broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)
        }
    }

    /**
     * Pull-to-refresh is enabled only when range is exactly 0, so 0.0f enables it and 0.5f
     * disables it; any exception is swallowed.
     */
    fun onRangeChanged(range: Float) {
        try {
            view?.findViewById<RecyclerView2>(R.id.dynamicChildList)?.setEnablePullToRefresh(range == 0.0f)
        } catch (e: Throwable) {
        }
    }

    fun setTitle(title: String) {
        fragmentTitle = title
    }

    fun backTop() {
        type = arguments?.getString("type", type)!!
        page = 1
        view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).fastScrollToTop()
    }

    /**
     * If the view does not exist yet, the filters are only stored and take effect on the next
     * request.
     */
    fun screen(gender: Int, time: String, city: String) {
        this.gender = gender
        this.time = time
        this.city = city
        type = arguments?.getString("type", type)!!
        page = 1
        view?.findViewById<RecyclerView2>(R.id.dynamicChildList)?.fastScrollToTop()
    }

    private fun getDataFromServer() {
        // If city equals the date_list_area string, it is sent as an empty value.
        post(this@DateChildFragment, "user/info")
                .addParam("infos", Apis.getApiUserInfo("dynamic_list"))
                .addParam("data_type", 2)
                .addParam("type", "all")
                .addParam("page", page)
                .addParam("date_type", type)
                .addParam("time", time)
                .addParam("gender", gender)
                .addParam("city", if (city == getString(R.string.date_list_area)) "" else city)
                .start(DynamicList::class.java) {
                    // The response can arrive after the fragment is detached; returning early
                    // keeps view!! from running without a view.
                    if (!isAdded) return@start
                    var status = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                        // A successful first page replaces the list, while later pages append to
                        // it.
                        if (page == 1) {
                            dateAdapter.clear()
                        }
                        // An empty page marks the end of the data; on page 1 it also leaves the
                        // list cleared.
                        if (it.dynamic_list.isNullOrEmpty()) {
                            status = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            dateAdapter.addAll(it.dynamic_list)
                        }
                    } else {
                        // A failed load-more steps back, so a retry asks for the same page: if
                        // page 3 fails, page becomes 2 and the next load-more requests 3 again.
                        if (page > 1) page--
                        status = LoadStatus.STATUS_LOAD_FAILED
                    }
                    view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).loadStatus = status
                }
    }

    private var broadcastManager: LocalBroadcastManager? = null
    private fun receiveAdDownload() {
        // The receiver is registered here from initView and unregistered in onDestroy.
        broadcastManager = LocalBroadcastManager.getInstance(activity!!)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.solrorel.vshow.action.updateDynamic")
        intentFilter.addAction("com.solrorel.vshow.action.updateDate")
        broadcastManager?.registerReceiver(mAdDownLoadReceiver, intentFilter)
    }

    private val mAdDownLoadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Broadcasts that carry an "id" target single items; broadcasts without one scroll to
            // the top, which reloads page 1.
            if (intent.hasExtra("id")) {
                val id = intent.getStringExtra("id")!!
                if (intent.getStringExtra("action") == "followUser") {
                    val isFollow = intent.getIntExtra("isFollow", 0)
                    // Every item whose author uid matches id gets the new follow state, so several
                    // posts by one user all update.
                    dateAdapter.getAll().forEachIndexed { index, any ->
                        val itemData = any as Dynamic
                        if (itemData.created_by_user.uid.toString() == id) {
                            itemData.created_by_user.isFav = isFollow
                            dateAdapter.updateDynamic(index, itemData)
                        }
                    }
                } else if (intent.getStringExtra("action") == "addDate") {
                    // New dates are fetched by every list, and getDate adds one to the "all" list
                    // or to the list whose type equals its type.
                    getDate(id, true, -1)
                } else {
                    // If several items match, index ends as the last match; an id that is not in
                    // this list leaves index at -1 and the broadcast is ignored.
                    var index = -1
                    dateAdapter.getAll().forEachIndexed { i, any ->
                        val itemData = any as Dynamic
                        if (itemData.id == id) {
                            index = i
                        }
                    }
                    if (index > -1) {
                        if (intent.getStringExtra("action") == "delete") {
                            dateAdapter.removeData(index)
                        } else {
                            // Any action other than delete refetches the item and replaces it at
                            // the same position.
                            getDate(id, false, index)
                        }
                    }
                }
            } else {
                view!!.findViewById<RecyclerView2>(R.id.dynamicChildList).fastScrollToTop()
            }
        }
    }

    /**
     * pos is used only when isAdd is false; a failed request changes nothing.
     */
    private fun getDate(id: String, isAdd: Boolean, pos: Int) {
        post(this@DateChildFragment, "dynamic/view")
                .addParam("id", id)
                .start(DateDetail::class.java) {
                    if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                        if (isAdd) {
                            // A fetched date is added only to the "all" list or to a list of the
                            // same type, so a list of another type ignores it.
                            if (type == "all" || it.data.type == type) {
                                dateAdapter.addNewDynamic(it.data)
                            }
                        } else {
                            dateAdapter.updateDynamic(pos, it.data)
                        }
                    }
                }
    }
}
