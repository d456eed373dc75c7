package com.solrorel.vshow.modules.dynamic

import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.model.DynamicList
import com.solrorel.vshow.model.SearchUserList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.fragment_dynamic_child.*

/**
 * Post feed page of the dynamic tab. The "type" argument picks the list ("all", "hot", "fav"); the
 * host's filters arrive through screen. List changes made elsewhere arrive as local
 * `com.solrorel.vshow.action.updateDynamic` broadcasts, handled by AdDownLoadReceiver.
 */
class DynamicChildFragment : BaseFragment() {
    private var page = 1
    var type = ""
    private var gender = 0
    private var dateType = ""

    // Set by onSelected and onUnSelected. Auto play runs only while the page is selected.
    private var selected = false
    private val autoPlayTool = AutoPlayTool()
    private var broadcastManager: LocalBroadcastManager? = null
    private val adDownLoadReceiver = AdDownLoadReceiver(this)
    lateinit var dynamicAdapter: DynamicAdapter

    override val layoutId: Int get() = R.layout.fragment_dynamic_child

    override fun initView() {
        dynamicChildList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        dynamicChildList.isFocusableInTouchMode = false
        (dynamicChildList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        dynamicChildList.setOnLoadStatusChangedListener { status ->
            if (status == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (status == LoadStatus.STATUS_LOADING_MORE) {
                // Advanced before the request. A failed load steps it back, so the next try asks
                // for the same page.
                page++
                getDataFromServer()
            }
        }
        dynamicChildList.setFastScrollToTopCompleteListener {
            page = 1
            dynamicChildList.loadStatus = LoadStatus.STATUS_REFRESHING
            getDataFromServer()
        }
        dynamicChildList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Posted so the visible rows are settled before auto play picks one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && selected) {
                    recyclerView.post { autoPlayTool.onActiveWhenNoScrolling(recyclerView) }
                }
            }
        })

        dynamicAdapter = DynamicAdapter(activity as RootActivity)
        dynamicChildList.adapter = dynamicAdapter

        broadcastManager = LocalBroadcastManager.getInstance(activity!!)
        broadcastManager!!.registerReceiver(adDownLoadReceiver, IntentFilter("com.solrorel.vshow.action.updateDynamic"))
    }

    // The type is read before fastScrollToTop, because the first request is sent from the
    // fast-scroll listener.
    override fun onLazyLoad() {
        if (type.isEmpty()) {
            type = arguments?.getString("type", "") ?: ""
        }
        dynamicChildList.fastScrollToTop()
    }

    override fun onPause() {
        super.onPause()
        if (MediaUtil.getInstance().player.isPlaying) {
            MediaUtil.getInstance().stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        broadcastManager?.unregisterReceiver(adDownLoadReceiver)
    }

    fun onSelected() {
        selected = true
        // Null check: the page may be selected before its view exists.
        dynamicChildList?.let {
            autoPlayTool.onActiveWhenNoScrolling(it)
        }
    }

    fun onUnSelected() {
        selected = false
        autoPlayTool.stopAutoPlayItem()
    }

    /**
     * Scrolls back to the top, which reloads page 1.
     */
    fun backTop() {
        page = 1
        dynamicChildList?.fastScrollToTop()
    }

    /**
     * 仅在range为0时允许下拉刷新
     */
    fun onRangeChanged(range: Float) {
        try {
            dynamicChildList.setEnablePullToRefresh(range == 0f)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * New filters take effect on the reload triggered by the scroll to top. gender 0 means no
     * filter.
     */
    fun screen(gender: Int, dateType: String, type: String) {
        this.gender = gender
        this.dateType = dateType
        // An empty type keeps the page's own type from its arguments.
        this.type = type.ifEmpty { arguments?.getString("type", "") ?: "" }
        page = 1
        dynamicChildList?.fastScrollToTop()
    }

    private fun getDataFromServer() {
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("dynamic_list"))
                .addParam("type", type)
                .addParam("date_type", dateType)
                .addParam("gender", gender)
                .addParam("page", page)
                .start(DynamicList::class.java) {
                    // The response can arrive after the view is gone.
                    if (!isAdded || dynamicChildList == null) return@start
                    var status = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Page 1 replaces the list; later pages append to it.
                        if (page == 1) {
                            dynamicAdapter.clear()
                        }
                        if (it.dynamic_list.isNullOrEmpty()) {
                            status = LoadStatus.STATUS_NO_MORE_DATA
                            // An empty followed list shows recommended users instead.
                            if (page == 1 && type == "fav") {
                                getRecommend()
                            }
                        } else {
                            dynamicAdapter.addAll(it.dynamic_list)
                            // Posted so auto play runs after the new rows are laid out.
                            dynamicChildList.post {
                                if (page == 1 && selected && dynamicChildList != null) {
                                    autoPlayTool.onActiveWhenNoScrolling(dynamicChildList)
                                }
                            }
                        }
                    } else {
                        // Page 1 is never decremented.
                        if (page > 1) {
                            page--
                        }
                        status = LoadStatus.STATUS_LOAD_FAILED
                    }
                    dynamicChildList.loadStatus = status
                }
    }

    private fun getRecommend() {
        post(this, "dynamic/recommend")
                .addParam("limit", "10")
                .addParam("need_photo", 0)
                .start(SearchUserList::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR && !it.data.isNullOrEmpty()) {
                        dynamicAdapter.setRecommendUsers(it.data!!)
                    }
                }
    }

    /**
     * Loads one dynamic and inserts it at the top (isAdd) or replaces the item at pos.
     */
    fun getDynamic(id: String, isAdd: Boolean, pos: Int) {
        post(this, "dynamic/view")
                .addParam("id", id)
                .addParam("page", 1)
                .start(DynamicDetail::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR && dynamicChildList != null) {
                        if (isAdd) {
                            dynamicAdapter.addNewDynamic(it.data)
                            // Waits for the insertion before choosing the item to auto play.
                            dynamicChildList.postDelayed({
                                if (selected && dynamicChildList != null) {
                                    AutoPlayTool.findAutoPlayViewHolder(dynamicChildList)?.autoPlayViewHolder()
                                }
                            }, 1000)
                        } else {
                            dynamicAdapter.updateDynamic(pos, it.data)
                        }
                    }
                }
    }
}
