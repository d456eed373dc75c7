/*
 * Shows the signed-in user's own moments in a paged staggered grid, under a collapsible header
 * with their nickname, avatar and view count. onCreate builds the views first, so the lateinit
 * adapter exists before any network reply or broadcast reaches it. The shared page counter drives
 * paging: the list's load-status listener sets it, getDataFromServer sends it, and that request's
 * callback clears or appends items and reports the next load status back to the list. Local
 * broadcasts then keep single items in step by adding, refreshing or removing them by id.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.material.appbar.AppBarLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.model.DynamicList
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus

import kotlinx.android.synthetic.main.activity_moment_my.*

import org.json.JSONObject

import kotlin.math.abs

class MyMomentActivity : AppBarActivity() {

    /**
     * One-based page sent to the server; set to 1 on refresh, raised on load-more and lowered
     * again when a later page fails.
     */
    private var page = 1
    private lateinit var momentAdapter: MomentAdapter
    private lateinit var momentItemAttributes: OtherUtil.GridViewItemAttributes
    /**
     * Stays null until receiveAdDownload runs, which is why onDestroy unregisters through a safe
     * call.
     */
    private var broadcastManager: LocalBroadcastManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_my)
        initView()
        getUserInfo()
        getDataFromServer()
        // Runs after initView so that a broadcast can never reach an uninitialized momentAdapter.
        receiveAdDownload()
    }

    override fun onDestroy() {
        super.onDestroy()

        PressEffectUtil.removePressEffect(meAvatar)
        // The receiver is an inner object holding this activity, so it must be unregistered here
        // to release it.
        broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)
    }

    private fun initView() {
        PressEffectUtil.addPressEffect(meAvatar)

        // The returned attributes give both the span count for the layout manager and the item
        // sizing handed to the adapter.
        momentItemAttributes = OtherUtil.calcGridViewItemAttributes(
                ScreenUtil.screenWidth - ScreenUtil.dp2px(28),
                ScreenUtil.dp2px(162),
                ScreenUtil.dp2px(2),
                2)
        val staggeredGridLayoutManager = StaggeredGridLayoutManager(momentItemAttributes.spanCount, StaggeredGridLayoutManager.VERTICAL)

        momentList.layoutManager = staggeredGridLayoutManager
        momentList.isFocusableInTouchMode = false
        (momentList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // Each branch sets page before fetching; the fetch's callback then moves the list out of
        // the refreshing or loading state.
        momentList.onLoadStatusChangedListener = { status ->
            when (status) {
                LoadStatus.STATUS_REFRESHING -> {
                    page = 1
                    getDataFromServer()
                }

                LoadStatus.STATUS_LOADING_MORE -> {
                    page += 1
                    getDataFromServer()
                }

                else -> {
                }
            }
        }

        momentList.setFastScrollToTopCompleteListener {
            page = 1
            momentList.loadStatus = LoadStatus.STATUS_REFRESHING
            getDataFromServer()
        }

        momentAdapter = MomentAdapter(this, momentItemAttributes)
        momentList.adapter = momentAdapter

        // Starting at -1, which no real ratio reaches, makes the first callback always call
        // onRangeChanged.
        var mOffset = -1.0f
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {

                // Gives the collapse ratio; for example, an offset of -150 with a scroll range of
                // 300 gives 0.5, and a fully expanded bar gives 0.
                val offset = abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)
                if (offset != mOffset) {
                    mOffset = offset
                    onRangeChanged(mOffset)
                }
            }
        })

        waveView.waveColor = 0xFF7563E9.toInt()
        waveView.setDuration(500)
        waveView.startAnimation()

        actionButton.onClick {
            UserHelper.checkIdentity(this) {
                if (it) {
                    startActivity(Intent(this, AddMomentReViewActivity::class.java))
                }
            }
        }

        meAvatar.onClick {
            HomePageActivity.to(this, PreferencesManager.uid)
        }
    }

    /**
     * range 最小 0，最大 1
     */
    private fun onRangeChanged(range: Float) {
        try {
            // Pull-to-refresh works only while the app bar is fully expanded; any partial collapse
            // turns it off.
            momentList.isEnablePullToRefresh = range == 0f
        } catch (ignored: Throwable) {

        }
    }

    private fun getUserInfo() {
        post("user/info")
                .addParam("infos", Apis.getApiUserInfo(
                        "love_story_view_count",
                        "nickname",
                        "avatar"))
                .start {
                    // On failure the header is left as it was; nothing is retried.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        val dataObject = JSONObject(it.value)
                        meNickname.text = dataObject.optString("nickname")

                        // The view count is passed as a string into the formatted resource.
                        val text = getString(R.string.mine_blessing, dataObject.optString("love_story_view_count"))
                        meCount.text = text

                        ImageLoader
                                .displayImage(this, dataObject.optString("avatar"), meAvatar, 168, 168)
                    }
                }
    }

    private fun getDataFromServer() {
        post("user/info")
                .addParam("infos", Apis.getApiUserInfo("dynamic_list"))
                .addParam("data_type", 3)
                .addParam("page", page)
                .addParam("uid", PreferencesManager.uid)
                .start(DynamicList::class.java) {

                    // Stays NORMAL only when a page succeeds and has items.
                    var loadStatus: LoadStatus = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // The list is cleared only after a successful first-page reply, so a
                        // failed refresh keeps the old items on screen.
                        if (page == 1) {
                            momentAdapter.clear()
                        }

                        // A null or empty page ends paging and adds nothing.
                        if (it.dynamic_list == null || it.dynamic_list.isEmpty()) {
                            loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            momentAdapter.addAll(it.dynamic_list)
                        }
                    } else {
                        // Lowering page means the next load-more asks for the same page again;
                        // page never drops below 1.
                        if (page > 1) {
                            page -= 1
                        }
                        loadStatus = LoadStatus.STATUS_LOAD_FAILED
                    }

                    momentList.loadStatus = loadStatus
                }
    }

    private fun receiveAdDownload() {
        broadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        // This is the only action the receiver is registered for.
        intentFilter.addAction("com.solrorel.vshow.action.updateMoment")
        broadcastManager!!.registerReceiver(mAdDownLoadReceiver, intentFilter)
    }

    //动态更新广播
    private val mAdDownLoadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without an id only scrolls the list back to the top.
            if (intent.hasExtra("id")) {
                val id = intent.getStringExtra("id")!!
                val action = intent.getStringExtra("action")
                // A new moment is fetched in full before the adapter inserts it; no position is
                // needed.
                if (action == "addMoment") {
                    getDynamic(id, true, -1)
                } else {
                    // Linear scan over all items; if an id repeats, the last match wins.
                    var position = -1
                    momentAdapter.getAll().forEachIndexed { index, dynamic ->
                        if (dynamic!!.id == id) position = index
                    }
                    if (position > -1) {
                        // Any action other than delete re-fetches the moment and replaces it in
                        // place.
                        if (intent.getStringExtra("action") == "delete") {
                            momentAdapter.removeData(position)
                            // Deleting the last item leaves an empty list, so it is marked as
                            // having no more data.
                            if (momentAdapter.getAll().isEmpty()) {
                                momentList!!.loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                            }
                        } else {
                            getDynamic(id, false, position)
                        }
                    }
                }
            } else {
                momentList.fastScrollToTop()
            }
        }
    }

    private fun getDynamic(id: String?, isAdd: Boolean, position: Int) {
        post("dynamic/view")
                .addParam("id", id)
                .addParam("page", 1)
                .start(DynamicDetail::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (isAdd) {
                            // New moments go through addNewDynamic, and updates go through
                            // updateDynamic.
                            momentAdapter.addNewDynamic(it.data)
                        } else {
                            // The index is looked up again by id, since the list may have changed
                            // while the request was in flight.
                            val current = momentAdapter.getAll().indexOfLast { dynamic -> dynamic?.id == id }
                            if (current > -1) {
                                momentAdapter.updateDynamic(current, it.data)
                            }
                        }
                    }
                }
    }
}
