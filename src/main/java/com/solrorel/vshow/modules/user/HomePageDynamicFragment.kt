/*
 * Shows a paged list of one user's dynamics in a RecyclerView2 backed by a DynamicAdapter.
 * Pull-to-refresh, load-more and the end of a fast scroll to top all lead to getDataFromServer,
 * and page holds the page being requested. Each response updates the adapter, the host activity's
 * counters and the list's load status. Local broadcasts on the updateDynamic action change single
 * items through getDynamic, and autoPlayTool runs after scrolling stops or after a page arrives.
 */
package com.solrorel.vshow.modules.user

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
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.model.DynamicList
import com.solrorel.vshow.modules.dynamic.AutoPlayTool
import com.solrorel.vshow.modules.dynamic.DynamicAdapter
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.AlbumListEmptyView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

import kotlinx.android.synthetic.main.fragment_dynamic_child.*

class HomePageDynamicFragment : BaseFragment() {
    // Read from arguments in onLazyLoad. A value of 1 sends publish_type=join in the list request
    // instead of a uid.
    private var type = 0
    private var uid = 0
    private var broadcastManager: LocalBroadcastManager? = null
    private lateinit var dynamicAdapter: DynamicAdapter
    val autoPlayTool = AutoPlayTool()
    // Page currently requested: set to 1 on refresh, raised by load-more, and rolled back when a
    // later page fails.
    var page = 1
    // Holds the load status saved before a broadcast-driven change, which is restored afterwards.
    // It is read with !!, so it must be non-null when restored.
    var loadStatus: LoadStatus? = LoadStatus.STATUS_NORMAL
    private var dataType: String = "0" // 0全部 1动态 2约啪
    override val layoutId get() = R.layout.fragment_dynamic_child
    override fun initView() {
        dynamicChildList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        dynamicChildList.setEmptyView(AlbumListEmptyView(context!!))
        dynamicChildList.setFooterViewPadding(0, 0, 0, ScreenUtil.dp2px(56))
        dynamicChildList.isFocusableInTouchMode = false
        (dynamicChildList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Refresh restarts at page 1 and load-more moves on one page; both then fetch through
        // getDataFromServer. Other statuses are ignored.
        dynamicChildList.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                page++
                getDataFromServer()
            }
        }

        // The end of a scroll to top also acts as a refresh. onLazyLoad, screen and broadcasts
        // without an id call fastScrollToTop, and the page-1 reload happens here.
        dynamicChildList.setFastScrollToTopCompleteListener {
            page = 1
            dynamicChildList.loadStatus = LoadStatus.STATUS_REFRESHING
            getDataFromServer()
        }

        // The host activity must be a RootActivity, or this cast throws.
        dynamicAdapter = DynamicAdapter(activity as RootActivity)
        dynamicChildList.adapter = dynamicAdapter


        dynamicChildList.addOnScrollListener(ScrollListener(this))
        receiveAdDownload()
    }

    override fun onLazyLoad() {
        arguments?.let {
            uid = it.getInt("uid", 0)
            type = it.getInt("type", 0)
        }
        dynamicChildList.fastScrollToTop()
    }

    /**
     * 取消自动播放
     */
    override fun onPause() {
        super.onPause()
        // The shared player is stopped only if it is playing.
        if (MediaUtil.getInstance().player.isPlaying) {
            MediaUtil.getInstance().stop()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)
    }


    fun onRangeChanged(range: Float) {
        try {
            // Pull-to-refresh is enabled only when range is exactly 0; for example, 0.5 disables
            // it. Any Throwable from the call is ignored.
            dynamicChildList.setEnablePullToRefresh(range == 0f)
        } catch (ignored: Throwable) {
        }
    }


    fun screen(dataType: String) {
        // The new filter is stored first, so the reload that follows the scroll to top sends it as
        // data_type.
        this.dataType = dataType
        dynamicChildList.fastScrollToTop()
    }

    private fun getDataFromServer() {
        // Captured so the callback can check whether page has moved on. For example, a page-2
        // response that arrives after a refresh has reset page to 1 is discarded.
        val requestPage = page
        val request = post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo(
                        "dynamic_list",
                        "dynamic_count",
                        "dynamic_join_count",
                        "date_publish_count",
                        "date_join_count"))
                .addParam("type", "all")
                .addParam("data_type", dataType)//0全部 1动态 2约啪
        if (type == 1) {
            request.addParam("publish_type", "join")
        } else {
            request.addParam("uid", uid)
        }
        request.addParam("page", page)
                .start(DynamicList::class.java) {
                    var status = LoadStatus.STATUS_NORMAL
                    // If the activity is gone, the response is ignored and the list keeps its
                    // current load status.
                    if (activity == null || this.activity!!.isFinishing || this.activity!!.isDestroyed) return@start
                    // A response for a page other than the current one is outdated and dropped.
                    if (requestPage != page) return@start
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (page == 1) {
                            // On page 1 the list is replaced, so refresh results are not appended
                            // after stale items.
                            dynamicAdapter.clear()
                        }
                        if (activity is UserDynamicActivity) {
                            (activity as UserDynamicActivity).setActTitle(it.dynamic_count + it.date_publish_count)
                        }
                        if (activity is MyDynamicActivity) {
                            // Tab counts follow the filter: "0" sums both kinds, "1" and "2" use
                            // one kind each, and any other value leaves the tabs unchanged.
                            when (dataType) {
                                "0" -> (activity as MyDynamicActivity).setTabCount(it.dynamic_count + it.date_publish_count, it.dynamic_join_count + it.date_join_count)
                                "1" -> (activity as MyDynamicActivity).setTabCount(it.dynamic_count, it.dynamic_join_count)
                                "2" -> (activity as MyDynamicActivity).setTabCount(it.date_publish_count, it.date_join_count)
                            }
                        }
                        // An empty or missing list ends paging; on page 1 this leaves the adapter
                        // cleared.
                        if (it.dynamic_list == null || it.dynamic_list.isEmpty()) {
                            status = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            dynamicAdapter.addAll(it.dynamic_list)
                            // Auto-play is queued with post so it runs after this callback. A
                            // failure there does not affect the load status set below.
                            dynamicChildList.post {
                                try {
                                    autoPlayTool.onActiveWhenNoScrolling(dynamicChildList)
                                } catch (ignored: Throwable) {
                                }
                            }
                        }
                    } else {
                        if (page > 1) {
                            // A failed load-more rolls page back. For example, a failed page 3
                            // returns page to 2, so the next attempt asks for page 3 again; page 1
                            // stays 1.
                            page--
                        }
                        status = LoadStatus.STATUS_LOAD_FAILED
                    }
                    dynamicChildList.loadStatus = status
                }
    }


    /**
     * 接受广播
     */
    private fun receiveAdDownload() {
        broadcastManager = LocalBroadcastManager.getInstance(activity!!)
        val filter = IntentFilter()
        filter.addAction("com.solrorel.vshow.action.updateDynamic")
        broadcastManager!!.registerReceiver(mAdDownLoadReceiver, filter)
    }

    // This is set by the receiver. It is reset to -1 on
    // every broadcast.
    private var receivePos = -1
    // Handles updateDynamic broadcasts. With no id it reloads from the top; otherwise the action
    // extra selects follow, add, delete, or, for any other action, a refresh of one item.
    private val mAdDownLoadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(mContext: Context, intent: Intent) {
            // Cleared so that a miss leaves -1 rather than a position from an earlier broadcast.
            receivePos = -1
            if (intent.hasExtra("id")) {
                val dynamicId = intent.getStringExtra("id")!!
                if (intent.getStringExtra("action") == "followUser") {
                    val status = intent.getIntExtra("isFollow", 0)
                    if (context is HomePageActivity) {
                        (context as HomePageActivity).setFav(status)
                    }
                } else if (intent.getStringExtra("action") == "addDynamic") {
                    // New items are inserted only into the type 0 list. The load status is saved
                    // and set to NORMAL until getDynamic restores it.
                    if (type == 0) {
                        loadStatus = dynamicChildList.loadStatus
                        dynamicChildList.loadStatus = LoadStatus.STATUS_NORMAL
                        getDynamic(dynamicId, true)
                        if (activity is UserDynamicActivity) {
                            val activity: UserDynamicActivity = activity as UserDynamicActivity
                            activity.setActTitle(activity.dynamicCount + 1)
                        }
                    }
                } else {
                    // Every item is cast to Dynamic. If several items share the id, the last match
                    // wins.
                    dynamicAdapter.getAll().forEachIndexed { index, any ->
                        if ((any as Dynamic).id == dynamicId) {
                            receivePos = index
                        }
                    }
                    if (receivePos > -1) {
                        if (intent.getStringExtra("action") == "delete") {
                            loadStatus = dynamicChildList.loadStatus
                            dynamicChildList.loadStatus = LoadStatus.STATUS_NORMAL
                            dynamicAdapter.removeData(receivePos)
                            if (activity is UserDynamicActivity) {
                                val activity: UserDynamicActivity = activity as UserDynamicActivity
                                activity.setActTitle(activity.dynamicCount - 1)
                            }
                            dynamicChildList.loadStatus = loadStatus!!
                        } else {
                            getDynamic(dynamicId, false)
                        }
                    }
                }
            } else {
                dynamicChildList.fastScrollToTop()
            }
        }
    }

    // Loads one dynamic by id and either inserts it or replaces it in place. The saved loadStatus
    // is restored whatever the result.
    private fun getDynamic(id: String, isAdd: Boolean) {
        post(this, "dynamic/view")
                .addParam("id", id)
                .addParam("page", 1)
                .start(DynamicDetail::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (isAdd) {
                            dynamicAdapter.addNewDynamic(it.data)
                        } else {
                            // The position is looked up again when the response arrives, because
                            // the list may have changed since the broadcast. If the item is gone,
                            // nothing is updated.
                            val pos = dynamicAdapter.getAll().indexOfLast { d -> (d as Dynamic).id == id }
                            if (pos > -1) {
                                dynamicAdapter.updateDynamic(pos, it.data)
                            }
                        }
                        dynamicChildList.loadStatus = loadStatus!!
                    } else {
                        dynamicChildList.loadStatus = loadStatus!!
                    }
                }
    }

}
