/*
 * Shows a paged list of recommended users that loads each page from the "user/info" endpoint and
 * keeps the current page number in `page`. Load-status changes from the list drive the requests:
 * refreshing starts again at page 1, loading more moves to the next page, and a failed load moves
 * the counter back. The host's onSelected/onUnSelected calls set `selected`, which gates auto-play
 * through GridManagerAutoPlayTool both after a first-page load and on vertical swipes reported by
 * the activity's touch listener. `liveTime` stamps each resume and pause, so returning after more
 * than two minutes scrolls to the top, which then triggers a refresh.
 */
package com.solrorel.vshow.modules.dynamic

import android.os.Handler
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.MeetEnterData
import com.solrorel.vshow.model.SquareData
import com.solrorel.vshow.model.SquareUserList
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.main.MainActivity.MOnTouchListener
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus.STATUS_LOADING_MORE
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus.STATUS_LOAD_FAILED
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus.STATUS_NORMAL
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus.STATUS_NO_MORE_DATA
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus.STATUS_REFRESHING
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.fragment_dynamic_child.*

class DynamicExploreFragment : BaseFragment() {
    private val autoPlayTool = GridManagerAutoPlayTool()
    @JvmField
    var page = 1
    private lateinit var exploreItemAttributes: OtherUtil.GridViewItemAttributes

    private var squareData: SquareData.Data? = null
    private var selected = false

    private var liveTime: Long = 0
    private lateinit var dynamicExploreAdapter: DynamicExploreAdapter
    var xDown = 0f
    var yDown = 0f
    /**
     * 全局触摸事件：选中状态下竖直滑动抬起时交给自动播放处理
     */
    private val mTouchListener = object : MOnTouchListener {
        override fun onTouch(ev: MotionEvent): Boolean {
            when(ev.action){
                MotionEvent.ACTION_DOWN -> {
                    xDown = ev.x
                    yDown = ev.y
                }

                MotionEvent.ACTION_UP -> {
                    if(selected) {
                        // Only a vertical swipe counts: vertical travel must exceed 5 px and also
                        // exceed horizontal travel. For example, down at (100,400) and up at
                        // (110,300) gives dy=100 and dx=10, so auto-play handling runs.
                        if (Math.abs(yDown - ev.y) > 5 && Math.abs(yDown - ev.y) > Math.abs(xDown - ev.x)) {
                            autoPlayTool.actionUp(ev)
                        }
                    }
                }

            }

            return false
        }
    }

    private val handle = Handler { msg ->
        if (msg.what == 1) {
            getMeetEnter()
        }
        true
    }

    override val title: String get() {
        return VShowApplication.getInstance().getString(R.string.recommend_title)
    }

    override fun onLazyLoad() {
        liveTime = System.currentTimeMillis()
        dynamicChildList.fastScrollToTop()
    }

    override val layoutId: Int get() {
        return R.layout.fragment_dynamic_child
    }

    override fun initView() {
        // The width is the screen width minus 4dp, which matches the 2dp left and right padding
        // set on the list below.
        exploreItemAttributes = OtherUtil.calcGridViewItemAttributes(ScreenUtil.screenWidth - ScreenUtil.dp2px(4), ScreenUtil.dp2px(174), ScreenUtil.dp2px(2), 2)

        dynamicChildList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        dynamicChildList.isFocusableInTouchMode = false
        dynamicChildList.setPadding(ScreenUtil.dp2px(2), 0, ScreenUtil.dp2px(2), 0)
        (dynamicChildList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        dynamicChildList.isNestedScrollingEnabled = true

        dynamicChildList.setOnLoadStatusChangedListener { status ->
            if (status == STATUS_REFRESHING) {
                // Resetting to page 1 makes the response handler clear the adapter before it adds
                // the new items.
                page = 1
                val act = activity
                if (act is MainActivity) {
                    act.refreshSquare()
                }
                getDataFromServer()
            } else if (status == STATUS_LOADING_MORE) {
                // The page number goes up before the request is sent. getDataFromServer lowers it
                // again if the request fails.
                page++
                getDataFromServer()
            }
        }
        // Reaching the top by fast scroll always ends in a fresh page-1 load; onLazyLoad and
        // backTop both trigger a refresh this way.
        dynamicChildList.setFastScrollToTopCompleteListener {
            page = 1
            dynamicChildList.loadStatus = STATUS_REFRESHING
            getDataFromServer()
        }

        // The cast throws if the host activity is not a RootActivity.
        dynamicExploreAdapter = DynamicExploreAdapter((activity as RootActivity), exploreItemAttributes)
        dynamicChildList.adapter = dynamicExploreAdapter
        (activity as? MainActivity)?.registerMyOnTouchListener(mTouchListener)
    }

    override fun onResume() {
        super.onResume()
        // 2 * 60 * 1000 = 120000 ms, so a pause longer than two minutes reloads the list on
        // resume.
        if (System.currentTimeMillis() - liveTime > 2 * 60 * 1000) {
            onLazyLoad()
        }
        liveTime = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        liveTime = System.currentTimeMillis()
    }

    // This undoes the registration made in initView so the activity no longer calls this
    // fragment's listener.
    override fun onDestroyView() {
        (activity as MainActivity).unregisterMyOnTouchListener(mTouchListener)
        super.onDestroyView()
    }

    fun onSelected() {
        selected = true
        // A safe call is used because this can run before the view and its list exist.
        dynamicChildList?.run {
            autoPlayTool.onActiveWhenNoScrolling(this)
        }
    }

    fun onUnSelected() {
        selected = false
        autoPlayTool.stopAutoPlayItem()
    }

    fun backTop() {
        dynamicChildList.fastScrollToTop()
    }

    /**
     * 仅在range为0时允许下拉刷新
     */
    fun onRangeChanged(range: Float) {
        try {
            // Pull-to-refresh is enabled only when range is exactly 0f. Any Throwable, such as the
            // list not being available yet, is ignored.
            dynamicChildList.isEnablePullToRefresh = range == 0f
        } catch (ignored: Throwable) {
        }
    }

    private fun getDataFromServer() {
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("all_user_list"))
                .addParam("page", page)
                .start(SquareUserList::class.java) {
                    val status: LoadStatus
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (page == 1) {
                            // Only page 1 clears the list, so a refresh replaces the items and
                            // later pages append to them.
                            dynamicExploreAdapter.clear()
                        }
                        // A null or empty page ends paging with STATUS_NO_MORE_DATA.
                        status = if (it.data.isNullOrEmpty()) {
                            STATUS_NO_MORE_DATA
                        } else {
                            dynamicExploreAdapter.addAll(it.data!!)
                            //海外且用户性别不为2时，第一页加载完成且当前界面选中，则自动播放
                            if (ChannelLibrary.isAbroad()) {
                                if (PreferencesManager.userGender != 2) {
                                    // The check is posted so it runs after the list has laid out
                                    // the new items. It reads page and selected when it runs, not
                                    // when it is posted.
                                    dynamicChildList.post {
                                        if (page == 1 && selected) {
                                            val holder = GridManagerAutoPlayTool.findAutoPlayViewHolder(dynamicChildList)
                                            holder?.run {
                                                autoPlayViewHolder()
                                            }
                                        }
                                    }
                                }
                            }
                            STATUS_NORMAL
                        }

                    } else {
                        // This undoes the increment from load-more, so a failed page 3 sets page
                        // back to 2 and the next load-more asks for 3 again. Page 1 stays at 1.
                        if (page > 1) {
                            page--
                        }
                        status = STATUS_LOAD_FAILED
                    }
                    // The list's status is set only after the adapter has been updated.
                    dynamicChildList.loadStatus = status
                }
    }

    /**
     * 获取首页约会推荐信息，并按next_time定时再次获取
     */
    private fun getMeetEnter() {
        post(this, "user/info").addParam("infos", Apis.getApiUserInfo("index_dating"))
                .start(MeetEnterData::class.java)
                {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        dynamicExploreAdapter.addRecommend(it.index_dating)
                        // Removing any pending message first keeps at most one scheduled re-fetch.
                        handle.removeMessages(1)
                        // next_time is treated as seconds, so 30 schedules the next fetch in 30000
                        // ms.
                        handle.sendEmptyMessageDelayed(1, it.index_dating.next_time * 1000L)
                    } else {
                        dynamicExploreAdapter.addRecommend(null)
                    }
                }
    }
}
