/*
 * Shows one topic's page: a header image with the topic's title and description, a grid of other
 * topics to switch to, and a paged feed of posts filtered by that topic. onCreate sets up the feed
 * list, the topic grid and the collapsing header, then sends three requests: the topic list, the
 * header data and the first feed page. The fields topicId and page drive every request, and
 * tapping a topic replaces topicId and sends all three requests again. The collapse fraction of
 * the app bar sets the header colour, the title position and whether pull-to-refresh is allowed. A
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, patches feed
 * items after follow, add, delete or edit events.
 */
package com.solrorel.vshow.modules.dynamic

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.model.DynamicList
import com.solrorel.vshow.model.DynamicTopicData
import com.solrorel.vshow.model.DynamicTopicList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

class LabelDynamicActivity : RootActivity() {
    /**
     * Feed adapter: getDataFromServer fills it page by page, and the broadcast receiver and
     * getDynamic patch single items in it.
     */
    lateinit var dynamicAdapter: LabelDynamicAdapter
    /**
     * Holds the expanded height, captured just before folding, so that unfolding can animate back
     * to it.
     */
    var labelListHeight = 0// 标签列表高度
    /**
     * Feed page sent with each request: 1 means reload and clear, load-more raises it before the
     * request, and a failed load-more lowers it again.
     */
    var page = 1
    private lateinit var topicAdapter: TopicAdapter
    lateinit var upDrawable: Drawable
    lateinit var downDrawable: Drawable
    /**
     * True between onResume and onPause; auto-play after a first-page load only runs while it is
     * true.
     */
    var resume: Boolean = true
    /**
     * Sent with every request; the grid leaves out the topic whose id matches it.
     */
    var topicId = ""
    /**
     * Topics shown in the grid, shared by TopicAdapter and the span-size lookup.
     */
    var list: ArrayList<DynamicTopicList.DynamicTopic> = arrayListOf()
    var topicListOpen = true // 标签是否展开
    private var broadcastManager: LocalBroadcastManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic_topic)
        // A missing extra leaves topicId empty, and it is sent that way.
        topicId = intent.getStringExtra("topicId") ?: ""

        // Pushes the back button below the status bar.
        val backButton = findViewById<ImageView>(R.id.backButton)
        (backButton.layoutParams as ConstraintLayout.LayoutParams).topMargin =
            ScreenUtil.statusBarHeight
        findViewById<ImageView>(R.id.backButton).onClick {
            finishAfterTransition()
        }
        // The header keeps a 360:144 ratio to the screen width, e.g. 1080 px wide gives 432 px
        // tall.
        bgViewHeight = ScreenUtil.screenWidth * 144 / 360
        findViewById<ImageView>(R.id.labelDynamicImg).layoutParams.height = bgViewHeight
        findViewById<View>(R.id.labelDynamicMask).layoutParams.height = bgViewHeight
        upDrawable = ContextCompat.getDrawable(this, R.drawable.icon_qsz_up_gray)!!
        downDrawable = ContextCompat.getDrawable(this, R.drawable.icon_qsz_down_gray)!!
        // setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic size
        // is set once here.
        upDrawable.setBounds(0, 0, upDrawable.intrinsicWidth, upDrawable.intrinsicHeight)
        downDrawable.setBounds(0, 0, downDrawable.intrinsicWidth, downDrawable.intrinsicHeight)
        findViewById<RecyclerView2>(R.id.dynamicChildList).layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false
        )
        //去掉recycleView的获取焦点
        findViewById<RecyclerView2>(R.id.dynamicChildList).isFocusableInTouchMode = false
        (findViewById<RecyclerView2>(R.id.dynamicChildList).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The page is changed before the request because getDataFromServer reads page when it
        // builds its parameters.
        findViewById<RecyclerView2>(R.id.dynamicChildList).setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()// 下拉刷新
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                page++
                getDataFromServer()// 上拉加载
            }
        }
        // After a fast scroll to the top, the list is put into the refreshing state and page 1 is
        // reloaded.
        findViewById<RecyclerView2>(R.id.dynamicChildList).setFastScrollToTopCompleteListener {
            page = 1
            findViewById<RecyclerView2>(R.id.dynamicChildList).loadStatus =
                LoadStatus.STATUS_REFRESHING
            getDataFromServer()// 下拉刷新
        }
        dynamicAdapter = LabelDynamicAdapter(this)
        findViewById<RecyclerView2>(R.id.dynamicChildList).adapter = dynamicAdapter
        // Runs before the requests because getDatas' callback notifies topicAdapter, which
        // initTopicList creates.
        initTopicList()// 初始化标签内容
        initCoordinatorLayout()// 初始化动画以及背景逻辑
        getDatas()
        getTopicData()
        getDataFromServer()
        // Begins listening for feed update broadcasts.
        receiveAdDownload()
    }

    override fun onResume() {
        super.onResume()
        resume = true
    }

    override fun onPause() {
        super.onPause()
        resume = false
        // Stops the shared media player so feed media does not keep playing after the screen is
        // left.
        if (MediaUtil.getInstance().player.isPlaying) {
            MediaUtil.getInstance().stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // broadcastManager is null if registration never ran.
        broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)
    }

    private fun initTopicList() {
        topicAdapter = TopicAdapter()
        // Measures chip text at 13dp to size each grid cell.
        val p = Paint()
        p.textSize = ScreenUtil.dp2px(13).toFloat()
        val px32 = ScreenUtil.dp2px(32)
        val width = ScreenUtil.screenWidth - px32
        // The span count equals the row width in pixels, so one span is one pixel and each chip
        // takes its text width plus 32dp, capped at a full row. At density 3 on a 1080 px screen,
        // the width is 984, and a 200 px text gives a span of 296. A chip wraps when the row has
        // fewer spans left than it needs.
        val gridLayoutManager = GridLayoutManager(this, width)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val w = p.measureText("${list[position].desc}${list[position].topicName}").toInt() + px32
                return if (w > width) width else w
            }
        }
        findViewById<RecyclerView>(R.id.labelDynamicLabelList).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.labelDynamicLabelList).adapter = topicAdapter

        findViewById<TextView>(R.id.labelDynamicLabelFold).onClick {
            // With no topics there is nothing to fold.
            if (list.isEmpty()) return@onClick
            if (topicListOpen) {
                // 只有当标签内容高度超过60dp，折叠按钮才起作用
                labelListHeight =
                    findViewById<ConstraintLayout>(R.id.labelDynamicLabelListLayout).measuredHeight
                // Content of 60dp or less is never folded; the click does nothing and the state
                // stays open.
                if (labelListHeight > ScreenUtil.dp2px(60)) {
                    topicListOpen = false
                    // The button is disabled while the animation runs, so clicks cannot start
                    // overlapping animations; the end callback enables it again.
                    findViewById<TextView>(R.id.labelDynamicLabelFold).isClickable = false
                    findViewById<TextView>(R.id.labelDynamicLabelFold).isEnabled = false
                    changeHeightAnim(
                        findViewById<ConstraintLayout>(R.id.labelDynamicLabelListLayout),
                        ScreenUtil.dp2px(60)
                    ) {
                        findViewById<TextView>(R.id.labelDynamicLabelFold).isClickable = true
                        findViewById<TextView>(R.id.labelDynamicLabelFold).isEnabled = true
                    }
                    findViewById<TextView>(R.id.labelDynamicLabelFold).text =
                        getString(R.string.unfold)
                    findViewById<TextView>(R.id.labelDynamicLabelFold).setCompoundDrawables(
                        null,
                        null,
                        downDrawable,
                        null
                    )
                }
            } else {
                // 标签折叠 -> 展开
                findViewById<TextView>(R.id.labelDynamicLabelFold).isClickable = false
                // Unfolding turns topicListOpen back on only in the end callback, while folding
                // turns it off at once.
                findViewById<TextView>(R.id.labelDynamicLabelFold).isEnabled = false
                changeHeightAnim(
                    findViewById<ConstraintLayout>(R.id.labelDynamicLabelListLayout),
                    labelListHeight
                ) {
                    topicListOpen = true
                    findViewById<TextView>(R.id.labelDynamicLabelFold).isClickable = true
                    findViewById<TextView>(R.id.labelDynamicLabelFold).isEnabled = true
                }
                findViewById<TextView>(R.id.labelDynamicLabelFold).text = getString(R.string.retract)
                findViewById<TextView>(R.id.labelDynamicLabelFold).setCompoundDrawables(
                    null,
                    null,
                    upDrawable,
                    null
                )
            }
        }
    }

    private var bgViewHeight = 0
    private fun initCoordinatorLayout() {
        // -1 is never a real fraction, so the first offset event always applies.
        var lastFl = -1f
        val boundMarginStart = ScreenUtil.dp2px(16)
        val boundMarginTop = ScreenUtil.dp2px(12)
        val endMarginStart = ScreenUtil.dp2px(44)
        // Title margins move from 16dp start and 56dp top when expanded to 44dp start and 12dp top
        // when collapsed.
        val endMarginTop = ScreenUtil.dp2px(56)// offset为0的时候,topic的距离

        (findViewById<TextView>(R.id.labelDynamicTitle).layoutParams as FrameLayout.LayoutParams).topMargin = ScreenUtil.dp2px(56) + ScreenUtil.statusBarHeight
        (findViewById<TextView>(R.id.labelDynamicTitle).layoutParams as FrameLayout.LayoutParams).marginStart = boundMarginStart
        // Keeps a 44dp bar plus the status bar visible when fully collapsed.
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).minimumHeight = ScreenUtil.dp2px(44) + ScreenUtil.statusBarHeight

        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener { appBarLayout, y ->
            val fl = Math.abs(y / (appBarLayout.totalScrollRange.toFloat()))
            // Skips all work when the fraction has not changed.
            if(fl != lastFl){
                lastFl = fl
                onRangeChanged(lastFl)
                findViewById<ConstraintLayout>(R.id.actionBarLayout).setBackgroundColor(
                    ArgbEvaluator().evaluate(lastFl, 0x121212, 0xFF121212.toInt()) as Int
                )
                val labelMargin =
                    findViewById<TextView>(R.id.labelDynamicTitle).layoutParams as FrameLayout.LayoutParams
                labelMargin.marginStart =
                    boundMarginStart + ((endMarginStart - boundMarginStart) * lastFl).toInt()
                // Top margin uses 1 - fraction, so it shrinks as the bar collapses, e.g. at 0.5 it
                // is 34dp plus the status bar.
                labelMargin.topMargin = boundMarginTop + ((endMarginTop - boundMarginTop) * (1.0f - lastFl)).toInt() + ScreenUtil.statusBarHeight
                // Assigning layoutParams again makes the title lay out with the new margins.
                findViewById<TextView>(R.id.labelDynamicTitle).layoutParams = labelMargin
            }
        }
    }

    private fun onRangeChanged(lastFl: Float) {
        try {
            // Pull-to-refresh is allowed only when the header is fully expanded.
            findViewById<RecyclerView2>(R.id.dynamicChildList).setEnablePullToRefresh(lastFl == 0f)
        } catch (e: Throwable) {

        }
    }

    /**
     * Animates the height from the current height to toH over 400 ms, setting layout params on
     * each frame. endCallback runs from the update listener on the frame whose value equals toH.
     */
    fun changeHeightAnim(animView: View, toH: Int, endCallback: () -> Unit) {
        val valueAnimator = ValueAnimator.ofInt(animView.height, toH)
        valueAnimator.addUpdateListener {
            val value = it.animatedValue as Int
            animView.layoutParams.height = value
            animView.requestLayout()
            if (value == toH) {
                endCallback.invoke()
            }
        }
        valueAnimator.duration = 400
        valueAnimator.start()
    }

    // 动态标签的背景
    fun getTopicData() {
        // Uses only the first entry; on an error or an empty result the header keeps its previous
        // image and text.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("topic_data"))
            .addParam("topic_id", topicId)
            .start(DynamicTopicData::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR && !it.topicData.isEmpty()) {
                    ImageLoader.displayImage(
                        this,
                        it.topicData[0].background,
                        findViewById(R.id.labelDynamicImg)
                    )
                    findViewById<TextView>(R.id.labelDynamicSub).text = it.topicData[0].desc
                    findViewById<TextView>(R.id.labelDynamicTitle).text =
                        it.topicData[0].topicName
                }
            }
    }

    // 获取动态列表
    fun getDataFromServer() {
        // Sends topicId and page as they are when called; the response handler decides between
        // replacing and appending.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("dynamic_list"))
            .addParam("type", "all")
            .addParam("topic_id", topicId)
            .addParam("page", page)
            .start(DynamicList::class.java) {
                val loadStatus: LoadStatus
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    if (page == 1) {
                        // Clears only on success, so old items stay visible until the first page
                        // arrives.
                        dynamicAdapter.clear()
                    }
                    // A null or empty page means the end of the feed, even on page 1.
                    if (it.dynamic_list == null || it.dynamic_list.isEmpty()) {
                        loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                    } else {
                        dynamicAdapter.addAll(it.dynamic_list)
                        loadStatus = LoadStatus.STATUS_NORMAL
                        // Posted so that the new rows are laid out before auto-play looks for a
                        // holder to play.
                        findViewById<RecyclerView2>(R.id.dynamicChildList).post {
                            if(page == 1 && resume) {
                                AutoPlayTool.findAutoPlayViewHolder(findViewById<RecyclerView2>(R.id.dynamicChildList))?.autoPlayViewHolder()
                            }
                        }
                    }
                } else {
                    loadStatus = LoadStatus.STATUS_LOAD_FAILED
                    // Lowers the page after a failed load-more, so the next load-more asks for the
                    // same page; page 1 stays 1.
                    if (page > 1) page--
                }
                // Setting the status here is what ends the refresh or load-more indicator in every
                // branch.
                findViewById<RecyclerView2>(R.id.dynamicChildList).loadStatus = loadStatus
            }
    }

    inner class TopicAdapter : RecyclerView.Adapter<TopicViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(this@LabelDynamicActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
            val root = inflater.inflate(R.layout.item_dynamic_topic, parent, false)
            return TopicViewHolder(root)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
            holder.itemWordsText.text = "${list[position].desc}${list[position].topicName}"
            // The position captured at bind time selects the topic. getDatas then drops the newly
            // chosen topic from the grid, and all three requests run again.
            holder.itemWordsText.onClick {
                topicId = list[position].topicId!!
                page = 1
                getDataFromServer()
                getDatas()
                getTopicData()
            }
        }
    }

    inner class TopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The item layout's root must be a TextView, or this cast throws.
         */
        val itemWordsText: TextView = itemView as TextView
    }

    // 获取引导词列表
    fun getDatas() {
        // Replaces the grid with every topic except the current one, then redraws it.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("dynamic_topic"))
            .start(DynamicTopicList::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    list.clear()
                    list.addAll(it.dynamicTopicList.filter { topic -> topic.topicId != topicId })
                    topicAdapter.notifyDataSetChanged()
                }
            }
    }


    // 监听广播
    private fun receiveAdDownload(){
        broadcastManager = LocalBroadcastManager.getInstance(this@LabelDynamicActivity)
        val filter = IntentFilter()
        // Only broadcasts with this action reach mAdDownLoadReceiver.
        filter.addAction("com.solrorel.vshow.action.updateDynamic")
        broadcastManager!!.registerReceiver(mAdDownLoadReceiver, filter)
    }

    private val mAdDownLoadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Without an "id" extra, the list fast-scrolls to the top, and its completion listener
        // reloads page 1. With "followUser", every post by that user gets the new follow state.
        // With "addDynamic", the post is fetched and inserted. Any other action finds the post by
        // id: "delete" removes it, and other actions fetch and replace it. A post that is not
        // found is ignored.
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.hasExtra("id")) {
                val id = intent.getStringExtra("id")!!
                val isFollow = intent.getStringExtra("action") == "followUser"
                if (isFollow) {
                    val finalIsF = intent.getIntExtra("isFollow", 0)
                    dynamicAdapter.getAll().withIndex().forEach { item ->
                        if (String.format("%s", item.value.created_by_user.uid) == id) {
                            // Updates every post by that user, not only the first match.
                            item.value.created_by_user.isFav = finalIsF
                            dynamicAdapter.updateDynamic(item.index, item.value)
                        }
                    }
                }else{
                    if (intent.getStringExtra("action") == "addDynamic") {
                        getDynamic(id, true, -1)
                    }else{
                        // Ends as the index of the last post whose id matches.
                        var pos = -1
                        dynamicAdapter.getAll().withIndex().forEach {
                            if(it.value.id == id){
                                pos = it.index
                            }
                        }
                        if(pos > -1) {
                            if (intent.getStringExtra("action") == "delete") {
                                dynamicAdapter.removeData(pos)
                                // Waits a second after the removal before looking again for a
                                // holder to auto-play.
                                findViewById<RecyclerView2>(R.id.dynamicChildList).postDelayed({
                                    AutoPlayTool.findAutoPlayViewHolder(findViewById<RecyclerView2>(R.id.dynamicChildList))?.autoPlayViewHolder()
                                } ,1000)
                            }else{
                                getDynamic(id, false, pos)
                            }
                        }
                    }
                }
            } else {
                findViewById<RecyclerView2>(R.id.dynamicChildList).fastScrollToTop()
            }
        }
    }

    /**
     * Fetches one post by id. When isAdd is true, it is inserted and auto-play runs after a
     * second; otherwise it replaces the item at pos. A failed request changes nothing.
     */
    fun getDynamic(id: String, isAdd: Boolean, pos: Int) {
        post(this@LabelDynamicActivity, "dynamic/view")
            .addParam("id", id)
            .addParam("page", 1)
            .start(DynamicDetail::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    if (isAdd) {
                        dynamicAdapter.addNewDynamic(it.data)
                        findViewById<RecyclerView2>(R.id.dynamicChildList).postDelayed({
                            AutoPlayTool.findAutoPlayViewHolder(findViewById<RecyclerView2>(R.id.dynamicChildList))?.autoPlayViewHolder()
                        } ,1000)
                    } else {
                        dynamicAdapter.updateDynamic(pos, it.data)
                    }
                }
            }
    }
}
