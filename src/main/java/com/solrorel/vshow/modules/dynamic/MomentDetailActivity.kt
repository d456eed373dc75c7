/*
 * Shows one moment: a photo pager with a dot indicator, the author header and a paged comment
 * list, and lets the user post comments or delete the moment. initData requests "dynamic/view"
 * with momentId and pageIndex. Page 1 rebuilds the header, photos, indicator and comment list, and
 * later pages append comments. The load-status listener and initData share pageIndex, and a failed
 * later page rolls it back. The collapsing app bar's offset sets the action bar's background alpha
 * and decides when pull-to-refresh is allowed.
 */
package com.solrorel.vshow.modules.dynamic

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.AddComment
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.CommentInputView
import com.solrorel.vshow.widgets.SelectDialog
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.activity_moment_detail.*
import kotlin.math.abs

class MomentDetailActivity : RootActivity() {
    private lateinit var pagerAdapter: PagerAdapter
    /**
     * Read from the "id" extra, empty if absent, and sent with the view, comment and delete
     * requests.
     */
    var momentId = ""
    /**
     * A value of "list" makes back press start DynamicMomentActivity before this activity
     * finishes.
     */
    private var backTo = ""
    /**
     * Index of the dot currently drawn as checked, so onPageSelected knows which one to uncheck;
     * reset to 0 on every page-1 load.
     */
    private var photoPosition = 0
    var moment: Dynamic? = null
    lateinit var commentAdapter: MomentCommentAdapter
    /**
     * Starts at 1; raised before a load-more request and lowered again if that request fails.
     */
    private var pageIndex = 1
    /**
     * Backs the photo pager; cleared and refilled only when page 1 loads.
     */
    private val photoList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_detail)

        momentId = intent.getStringExtra("id") ?: ""
        backTo = intent.getStringExtra("backTo") ?: ""

        actionBarLayout.setPadding(0, ScreenUtil.statusBarHeight, 0, 0)

        // initView must run before initData, because the response handler uses the lateinit
        // pagerAdapter and commentAdapter.
        initView()
        initCoordinatorLayout()
        initData()
    }

    /**
     * A copy of the last ACTION_DOWN, taken with obtain so it outlives the dispatched event; the
     * previous copy is recycled first.
     */
    private var downEv: MotionEvent? = null
    // A tap above the comment input hides the keyboard
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (dynamicDetailComment != null && ev != null) {
            if (ev.action == MotionEvent.ACTION_DOWN) {
                downEv?.recycle()
                downEv = MotionEvent.obtain(ev)
            } else if (ev.action == MotionEvent.ACTION_UP && downEv != null) {
                // Counts as a tap only if the finger moved less than 5 px on both axes, e.g. down
                // at (100,200) and up at (103,204) is a tap, but up at (100,210) is not.
                if (abs(ev.x-downEv!!.x) < 5 && abs(ev.y-downEv!!.y) < 5) {
                    val location = IntArray(2)
                    dynamicDetailComment.getLocationOnScreen(location)
                    // Compares the raw screen Y with the top edge of the input view on screen.
                    if (ev.rawY < location[1]) {
                        dynamicDetailComment.hideKeyboard()
                    }
                }
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the tap.
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        if (backTo == "list") {
            val intent = Intent(this, DynamicMomentActivity::class.java)
            startActivity(intent)
        }
        super.onBackPressed()
    }

    private fun initView() {
        momentCommentList.layoutManager = LinearLayoutManager(this)

        pagerAdapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // Each page's key object is its ImageView itself, so identity comparison matches
                // it.
                return view === obj
            }

            override fun getCount(): Int {
                return photoList.size
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(this@MomentDetailActivity)
                image.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                container.addView(image)

                val photo = photoList[position]
                ImageLoader.displayImage(this@MomentDetailActivity, photo, image)
                return image
            }

            override fun destroyItem(
                container: ViewGroup,
                position: Int,
                obj: Any
            ) {
                container.removeView((obj as View))
            }
        }
        momentDetailViewpager.adapter = pagerAdapter
        momentDetailViewpager.addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Assumes the indicator holds one dot per photo, as built in initData.
                momentDetailIndicator.getChildAt(photoPosition).setBackgroundResource(R.drawable.icon_dot_unchecked)
                momentDetailIndicator.getChildAt(position).setBackgroundResource(R.drawable.icon_dot_checked)
                photoPosition = position
            }
        })
        // Off at start; onRangeChanged turns it on only while the app bar is fully expanded.
        momentCommentList.setEnablePullToRefresh(false)
        // A refresh restarts at page 1 and load-more advances one page; both re-run the same
        // request.
        momentCommentList.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                pageIndex = 1
                initData()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                pageIndex += 1
                initData()
            }
        }
        commentAdapter = MomentCommentAdapter(this)
        momentCommentList.adapter = commentAdapter
        momentDetailAvatar.onClick {
            UserHelper.checkIdentity(this) {
                // moment stays null until the first successful load, so taps before that do
                // nothing.
                if (it && moment != null) {
                    HomePageActivity.to(this, moment!!.created_by_user.uid)
                }
            }
        }
        backButton.onClick { onBackPressed() }
        momentDetailDelete.onClick { delete() }

        // Puts a 256-character limit in front of the filters the field already has, keeping them.
        dynamicDetailComment.inputEdit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(256)) +  dynamicDetailComment.inputEdit.filters
        dynamicDetailComment.inputEdit.inputType = InputType.TYPE_CLASS_TEXT
        dynamicDetailComment.setOnActionListener(object : CommentInputView.OnActionListener {
            override fun onKeyboardShow(keyboardHeight: Int) {
            }

            override fun onKeyboardHeightChanged(keyboardHeight: Int) {
            }

            // If only whitespace is left when the keyboard closes, the field drops focus and gets
            // its hint back.
            override fun onKeyboardHide(keyboardHeight: Int) {
                val text = dynamicDetailComment.inputEdit.text
                if (text.trim().isEmpty()) {
                    dynamicDetailComment.inputEdit.clearFocus()
                    dynamicDetailComment.inputEdit.hint = getString(R.string.dynamic_detail_comment_hint)
                }
            }

            override fun onMessageSend(message: String) {
                // Whitespace-only messages are dropped without a request.
                if (message.trim().isEmpty()) {
                    return
                }
                UserHelper.checkIdentity(this@MomentDetailActivity) {
                    if (it) {
                        post("comment/create")
                            .addParam("created_in", "dynamic")
                            .addParam("created_in_id", momentId)
                            .addParam("content", message)
                            .start(AddComment::class.java) { result ->
                            if (result.requestErrorCode == ErrorCode.NO_ERROR) {
                                // On success, MomentManager is told the moment changed, the
                                // returned comment is added to the list and the input is reset.
                                MomentManager.updateMoment(this@MomentDetailActivity, momentId)
                                commentAdapter.addComment(result.data)
                                dynamicDetailComment.inputEdit.hint = getString(R.string.dynamic_detail_comment_hint)
                                dynamicDetailComment.inputEdit.clearFocus()
                                dynamicDetailComment.hideKeyboard()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun initCoordinatorLayout() {
        // Fraction of the app bar collapsed; starting at -1 guarantees the first callback differs
        // and calls onRangeChanged.
        var range = -1F
        val argbEvaluator = ArgbEvaluator()
        val momentWidth = ScreenUtil.screenWidth
        // Keeps the pager at a 360:480 width-to-height ratio, e.g. a 1080 px wide screen gives
        // 1080*480/360 = 1440 px.
        val momentHeight = momentWidth * 480 / 360
        momentDetailViewpager.layoutParams.height = momentHeight

        // Collapsing stops at a 44dp toolbar plus the status bar height.
        collapsingToolbarLayout.minimumHeight = ScreenUtil.dp2px(44) + ScreenUtil.statusBarHeight

        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed,
                // e.g. -300 of 600 gives 0.5.
                val newRange = abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)
                if (newRange != range) {
                    range = newRange
                    onRangeChanged(range)
                }
                // Blends from fully transparent 0x121212 to opaque 0xFF121212 on every callback,
                // even when range is unchanged, so at 0.5 the alpha is about half.
                actionBarLayout.setBackgroundColor(argbEvaluator.evaluate(range, 0x121212, 0xFF121212.toInt()) as Int)
            }
        })
    }

    private fun onRangeChanged(range: Float) {
        try {
            // Pull-to-refresh is enabled only when range is exactly 0, and any Throwable from the
            // call is ignored.
            momentCommentList.setEnablePullToRefresh(range == 0F)
        } catch (t: Throwable) {
        }
    }

    private fun initData() {
        post("dynamic/view")
            .addParam("id", momentId)
            .addParam("page", pageIndex)
            .start(DynamicDetail::class.java) {
                // Stays normal unless the page has no comments (no more data) or the request fails
                // (load failed).
                var status = LoadStatus.STATUS_NORMAL
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    moment = it.data
                    if (it.data.comment_list.isNullOrEmpty()) {
                        status = LoadStatus.STATUS_NO_MORE_DATA
                    }
                    // The header, photos and indicator are rebuilt only for page 1.
                    if (pageIndex == 1) {
                        ImageLoader.displayImage(this, it.data.created_by_user.avatar, momentDetailAvatar, 168, 168)
                        momentDetailNickname.text = it.data.created_by_user.nickname
                        // The delete button shows only when the author's uid equals the uid stored
                        // in PreferencesManager.
                        momentDetailDelete.visibility = if (it.data.created_by_user.uid == PreferencesManager.uid) View.VISIBLE else View.GONE
                        photoList.clear()
                        photoList.addAll(it.data.photo_list)
                        momentDetailIndicator.removeAllViews()
                        photoPosition = 0
                        // One 4dp dot per photo, with the first one checked and a 4dp left margin
                        // on all later dots, e.g. three photos give margins of 0, 4 and 4 dp.
                        for (i in 0 until photoList.size) {
                            val dot = View(this)
                            if (i == 0) {
                                dot.setBackgroundResource(R.drawable.icon_dot_checked)
                            } else {
                                dot.setBackgroundResource(R.drawable.icon_dot_unchecked)
                            }
                            val layoutParams = LinearLayout.LayoutParams(ScreenUtil.dp2px(4), ScreenUtil.dp2px(4))
                            if (i != 0) {
                                layoutParams.leftMargin = ScreenUtil.dp2px(4)
                            }
                            momentDetailIndicator.addView(dot, layoutParams)
                        }
                        // After the data change the pager jumps to item 0 without animation, in
                        // step with photoPosition being reset to 0.
                        pagerAdapter.notifyDataSetChanged()
                        momentDetailViewpager.setCurrentItem(0, false)
                        // setDynamic replaces the adapter's content for page 1, while addAll
                        // appends for later pages.
                        commentAdapter.setDynamic(it.data)
                    } else {
                        commentAdapter.addAll(it.data)
                    }
                } else {
                    status = LoadStatus.STATUS_LOAD_FAILED
                    // A failed first page closes the activity, still reporting RESULT_OK.
                    if (pageIndex == 1) {
                        setResult(Activity.RESULT_OK)
                        finishAfterTransition()
                    }
                    // Rolling back lets the next load-more ask for the same page again.
                    if (pageIndex > 1) {
                        pageIndex -= 1
                    }
                }
                // Applied in every outcome, so the list leaves its loading state.
                momentCommentList.setLoadStatus(status)
            }
    }

    /**
     * Asks for confirmation, and only button 0 sends the delete request. On success MomentManager
     * drops the moment, a toast is shown and the activity finishes; on failure nothing visible
     * happens.
     */
    private fun delete() {
        val dialog = SelectDialog.Builder(this)
            .setMessage(R.string.delete_moment_hint)
            .setListener { which, _ ->
                if (which == 0) {
                    post("dynamic/delete")
                        .addParam("id", momentId)
                        .start {
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                MomentManager.deleteMoment(this, momentId)
                                ToastUtils.showToast(R.string.delete_success)
                                finish()
                            }
                        }
                }
            }
            .build()
        dialog.show()
    }
}
