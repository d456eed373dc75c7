/*
 * Shows one date post in detail: the creator's header, photo grid, like avatars, sign-up and chat
 * buttons, and a tabbed pager of sign-up, comment and like lists. onCreate fills the header at
 * once from a date passed in the intent, then getDate reloads it from the server; each reply goes
 * through setData, which rebinds the header and, once layoutDateInfo has been laid out, wires the
 * collapsing app bar. The date held in date, and the fragments list, are shared by the header, the
 * tab titles, the more menu and the pager adapter. Signing up may go through the gallery, an
 * upload and then the date/apply request, in that order. A local broadcast makes the screen reload
 * the date or close it.
 */
package com.solrorel.vshow.modules.party

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.DateDetail
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.dynamic.ImageViewPool
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.PopLoading

import kotlinx.android.synthetic.main.activity_date_detail.*

import java.util.ArrayList
import kotlin.math.abs

/**
 * Activity for a single date post, keyed by the "id" intent extra and optionally seeded by a JSON
 * "date" extra.
 */
class DateDetailActivity : AppBarActivity() {

    /**
     * Current date model; null until the intent or the first successful getDate supplies one, so
     * every reader guards it or runs after it is set.
     */
    var date: Dynamic? = null

    /**
     * Copy of the last ACTION_DOWN event, kept so ACTION_UP can measure how far the finger moved;
     * it is recycled before each replacement.
     */
    private var downEv: MotionEvent? = null

    lateinit var likeDrawable: Drawable

    lateinit var unLikeDrawable: Drawable

    private lateinit var addressDrawable: Drawable
    private lateinit var moreButton: ImageView
    /**
     * Ratio of the width available to the photo grid to 248 scaled units, computed in onCreate and
     * used to size grid cells and margins.
     */
    private var scale = 0F

    var dateId = ""
    private var interactId = ""
    /**
     * Target of the reply being written; reply() sets this and the two fields below it.
     */
    var replyToUser: User? = null
    var replyCommentId = ""
    var replyCommentPosition = -1
    var isEnter = true
    private var broadcastManager: LocalBroadcastManager? = null
    var action = ""

    /**
     * Pager pages in tab order: sign-up (only when the viewer created the date), then comments,
     * then likes.
     */
    val fragments = arrayListOf<BaseFragment>()

    lateinit var viewPagerAdapter: FragmentPagerAdapter

    /**
     * Copied from the date by setData and read by more() to pick the comment menu label; with "0"
     * the comment button shows and the menu offers to close comments.
     */
    var commentPermission = "1"
    /**
     * Copied from the date by setData; unless it is "1" the more menu offers to close the date,
     * and with "1" the closed status label shows.
     */
    var dateState = "0"

    /**
     * Reads the intent extras, builds the drawables and the more button, binds any passed-in date,
     * then builds the pager and requests fresh data; setData must run before initView so
     * setFragment can already see whether the viewer is the creator.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("id")) {
            dateId = intent.getStringExtra("id")!!
        }
        if (intent.hasExtra("date")) {
            date = JSONUtil.fromJSON(intent.getStringExtra("date"), Dynamic::class.java)
        }
        if (intent.hasExtra("interactId")) {
            interactId = intent.getStringExtra("interactId") ?: ""
        }
        action = intent.getStringExtra("action") ?: ""

        // The shared-element enter transition waits until the header has content; it is released
        // by the post below.
        postponeEnterTransition()
        setContentView(R.layout.activity_date_detail)
        // Worked example: with scale = width / dp2pxByScale(248), scale is 1.0 when the screen
        // width minus 112 dp equals that converted 248; a wider screen gives a scale above 1 and
        // larger grid cells.
        val width = ScreenUtil.screenWidth - ScreenUtil.dp2px(112)
        val screenScale = 248F
        scale = ScreenUtil.dp2pxByScale(screenScale).toFloat()
        scale = width / scale


        likeDrawable = ContextCompat.getDrawable(this, R.drawable.dt_yizan_press)!!
        unLikeDrawable = ContextCompat.getDrawable(this, R.drawable.dt_yizan_noraml)!!
        addressDrawable = ContextCompat.getDrawable(this, R.drawable.icon_dingwei_s)!!

        // A drawable passed to setCompoundDrawables is drawn only with bounds, so each is given
        // its intrinsic size here.
        likeDrawable.setBounds(0, 0, likeDrawable.intrinsicWidth, likeDrawable.intrinsicHeight)
        unLikeDrawable.setBounds(0, 0, unLikeDrawable.intrinsicWidth, unLikeDrawable.intrinsicHeight)
        addressDrawable.setBounds(0, 0, addressDrawable.intrinsicWidth, addressDrawable.intrinsicHeight)
        moreButton = ImageView(this)
        moreButton.layoutParams = ConstraintLayout.LayoutParams(ScreenUtil.dp2px(40), ScreenUtil.dp2px(44))
        moreButton.setPadding(ScreenUtil.dp2px(12), ScreenUtil.dp2px(12), ScreenUtil.dp2px(8), ScreenUtil.dp2px(12))
        moreButton.setImageResource(R.drawable.my_back_more)
        // The click does nothing until a date is known; the creator's uid decides which menu items
        // more() offers.
        moreButton.onClick {
            date?.let {
                more(it.created_by_user.uid)
            }
        }
        setExtraButtonLayout(moreButton)
        setTitle(R.string.date_detail)

        if (dateId.isEmpty()) {
            finish()
        }
        setEnterSharedElementCallback(DateDetailSharedElementCallback(this))
        setData()

        // Posting puts the transition start behind the pending layout pass, so the shared elements
        // are measured when it runs.
        collapsingToolbarLayout.post {
            startPostponedEnterTransition()
        }

        initView()
        // true lets the first reply insert the sign-up tab if the intent carried no date to decide
        // it earlier.
        getDate(dateId, true)
        receiveAdDownload()
        PressEffectUtil.addPressEffect(
            moreButton,
            itemDateAvatar,
            itemDateFollow,
            itemDateCommentText,
            itemDateLikeText,
            itemDateSignUp
            ,itemDateLocal)
    }

    /**
     * Posting to the app bar defers finishing until queued view work has run; the isFinishing
     * check stops a second back press from finishing twice. The result code -2 is what the caller
     * receives.
     */
    override fun onBackPressed() {
        isEnter = false
        appBarLayout.post {
            if (!isFinishing) {
                setResult(-2)
                finishAfterTransition()
            }
        }
    }

    /**
     * Unregisters the date receiver and removes the press effects added in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)
        PressEffectUtil.removePressEffect(
            moreButton,
            itemDateAvatar,
            itemDateFollow,
            itemDateCommentText,
            itemDateLikeText,
            itemDateSignUp
            ,itemDateLocal
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // 39 is the request code that signUp(true) hands to the gallery. Only the first
                // uploaded file's name goes with the sign-up; an empty upload list just hides the
                // loading view.
                if (requestCode == 39) {
                    val photos = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                    if (photos.isNotEmpty()) {
                        PopLoading.show(this)
                        UploadTaskManager.getInstance().addTask(UploadTask2(photos), object : IUploadCallback {
                            override fun onSuccess(netType: Int, list: ArrayList<UploadFile>) {
                                // Upload callbacks are moved to the main dispatcher before
                                // touching views or calling signUp, which shows the loading view
                                // again and hides it when the request ends.
                                launchWithMainDispatcher(this@DateDetailActivity) {
                                    if (list.isNotEmpty()) {
                                        signUp(list[0].file_name)
                                    } else {
                                        PopLoading.dismiss(this@DateDetailActivity)
                                    }
                                }
                            }

                            override fun onFailure(netType: Int, errorCode: Int, nextPosition: Int) {
                                launchWithMainDispatcher(this@DateDetailActivity) {
                                    PopLoading.dismiss(this@DateDetailActivity)
                                }
                            }
                        })
                    }
                }
                // For request code 26 with RESULT_OK, other screens are told through a local
                // broadcast.
                if (requestCode == 26) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.solrorel.vshow.action.dynamicListToHomepageResult"))
                }
            }
        }
    }

    // A tap above the comment input hides the keyboard
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A tap counts when the finger moves less than 5 px in both x and y between down and up;
        // only such taps landing above the top edge of the comment bar on screen hide the
        // keyboard. The event is always passed on to super.
        if (dateDetailComment != null && ev != null) {
            if (ev.action == MotionEvent.ACTION_DOWN) {
                downEv?.recycle()
                // A copy is kept because the framework may recycle the original event after
                // dispatch.
                downEv = MotionEvent.obtain(ev)
            } else if (ev.action == MotionEvent.ACTION_UP && downEv != null) {
                if (Math.abs(ev.x - downEv!!.x) < 5 && Math.abs(ev.y - downEv!!.y) < 5) {
                    val location: IntArray = intArrayOf(0, 0)
                    dateDetailComment.getLocationOnScreen(location)
                    if (ev.rawY < location[1]) {
                        dateDetailComment.hideKeyboard()
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Opens the input for a plain comment on the date, showing the comment hint rather than a
     * reply target.
     */
    fun comment() {
        dateDetailComment.inputEdit.requestFocus()
        dateDetailComment.inputEdit.hint = getString(R.string.dynamic_detail_comment_hint)
        dateDetailComment.showSoftInputKeyboard()
    }

    /**
     * Remembers who and which comment (with its list position) is being answered, then opens the
     * input with a hint such as the reply text followed by the nickname and a colon.
     */
    fun reply(toUser: User, commentId: String, commentPos: Int) {
        replyToUser = toUser
        replyCommentId = commentId
        replyCommentPosition = commentPos
        dateDetailComment.inputEdit.requestFocus()
        dateDetailComment.inputEdit.hint = getString(R.string.reply) + toUser.nickname + ":"
        dateDetailComment.showSoftInputKeyboard()
    }

    /**
     * Builds the pager and tabs, hooks up the header clicks and limits the comment input; it must
     * run after setContentView and before getDate, which calls notifyDataSetChanged on the adapter
     * made here.
     */
    private fun initView() {
        dateViewPager.isNestedScrollingEnabled = true
        // With up to three pages, a limit of 3 keeps every page alive while swiping.
        dateViewPager.offscreenPageLimit = 3

        dateViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            private var position: Int = 0
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                when (state) {
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        position = dateViewPager.currentItem
                    }
                    ViewPager.SCROLL_STATE_IDLE -> {
                        if (dateViewPager.currentItem != position) {
                            position = dateViewPager.currentItem
                        }
                    }
                }
            }
        })
        // Only the page on screen is resumed; the others stay created but paused.
        viewPagerAdapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): BaseFragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return setTabTitle(position)
            }

            // Ids come from the fragment object, not the position, so inserting the sign-up page
            // at index 0 later does not make the adapter reuse the comment fragment stored under
            // id 0.
            override fun getItemId(position: Int): Long {
                return fragments[position].hashCode().toLong()
            }

            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which is
            // needed after the sign-up page is inserted at the front.
            override fun getItemPosition(obj: Any): Int {
                return PagerAdapter.POSITION_NONE
            }
        }
        dateViewPager.adapter = viewPagerAdapter

        setFragment()

        // Assumes the tab strip is the tab layout's first child and that each tab view holds its
        // text at child 1; any other shape throws and the styling is skipped.
        try {
            val typeLinearLayout = tabLayout.getChildAt(0) as LinearLayout
            val typeFrameLayout = typeLinearLayout.getChildAt(0) as LinearLayout
            val countText = typeFrameLayout.getChildAt(1) as TextView
            TextViewCompat.setTextAppearance(countText, R.style.HomePageTabLayoutTextAppearance)
        } catch (e: Exception) {

        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                try {
                    val typeLinearLayout = tabLayout.getChildAt(0) as LinearLayout
                    val typeFrameLayout = typeLinearLayout.getChildAt(tab.position) as LinearLayout
                    val countText = typeFrameLayout.getChildAt(1) as TextView
                    TextViewCompat.setTextAppearance(countText, R.style.HomePageTabLayoutTextAppearanceUnsel)
                } catch (e: Exception) {

                }
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                dateViewPager.currentItem = tab.position
                try {
                    val typeLinearLayout = tabLayout.getChildAt(0) as LinearLayout
                    val typeFrameLayout = typeLinearLayout.getChildAt(tab.position) as LinearLayout
                    val countText = typeFrameLayout.getChildAt(1) as TextView
                    TextViewCompat.setTextAppearance(countText, R.style.HomePageTabLayoutTextAppearance)
                } catch (e: Exception) {

                }
            }
        })

        // true makes the tabs reread titles whenever the adapter changes, so the counts from
        // setTabTitle refresh after each getDate.
        tabLayout.setupWithViewPager(dateViewPager, true)
        dateViewPager.currentItem = 0
        itemDateLine.visibility = View.GONE

        itemDateAvatar.onClick {
            date?.let {
                startActivity(Intent(this, HomePageActivity::class.java).putExtra("uid", it.created_by_user.uid))
            }
        }
        itemDateFollow.onClick(DateDetailFollowClickListener(this)::onClick)
        itemDateCommentText.onClick(DateDetailCommentClickListener(this)::onClick)
        itemDateLikeText.onClick(DateDetailLikeClickListener(this)::onClick)
        itemDateSignUp.onClick(DateDetailSignUpClickListener(this)::onClick)

        dateDetailComment.inputEdit.apply {
            // The 256-character limit is put in front of whatever filters the field already had,
            // so none of them is lost.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(256)).plus(filters)
        }
        // Plain text class without the multi-line flag, so the field stays on one line.
        dateDetailComment.inputEdit.inputType = InputType.TYPE_CLASS_TEXT
        dateDetailComment.setOnActionListener(DateDetailActionListener(this))
        itemDateLocal.onClick {
            date?.let {
                if(it.latitude.isNotEmpty()&& it.longitude.isNotEmpty()){
                    // The map opens only when both latitude and longitude are present and not
                    // zero.
                    if(it.latitude.toDouble()!=0.0 &&it.longitude.toDouble()!=0.0){
                        startActivity(Intent(this@DateDetailActivity,MarkOnMapViewActivity::class.java)
                            .putExtra("address",it.address)
                            .putExtra("latitude",it.latitude).putExtra("longitude",it.longitude).putExtra("name",it.addressName))
                    }
                }

            }
        }
    }

    /**
     * Adds the pages for the date known right now; when date is still null only comments and likes
     * are added, and getDate may insert sign-up later.
     */
    private fun setFragment() {
        date?.let {
            if (it.created_by_user.uid == PreferencesManager.uid) {
                val signUpFragment = DateSignUpFragment()
                val args = Bundle()
                args.putString("dateId", dateId)
                signUpFragment.arguments = args
                fragments.add(signUpFragment)
            }
        }
        val commentFragment = DateCommentFragment()
        val args = Bundle()
        args.putString("dateId", dateId)
        commentFragment.arguments = args
        fragments.add(commentFragment)

        val likeFragment = DateLikeFragment()
        val likeArgs = Bundle()
        likeArgs.putString("dateId", dateId)
        likeFragment.arguments = likeArgs
        fragments.add(likeFragment)
        viewPagerAdapter.notifyDataSetChanged()
    }

    private fun markRead() {
        post("user/interactive-read")
            .addParam("id", interactId)
            .start(MarkReadCallback)
    }

    /**
     * With a photo, the gallery opens for a single image once the permission is granted, and
     * onActivityResult finishes the sign-up; without one, the request goes out at once with an
     * empty photos value.
     */
    internal fun signUp(selectPhoto: Boolean) {
        if (selectPhoto) {
            PermissionUtil.requestPermissions(R.string.select_photo_permission_denied_hint, ActivityPermissionRequest.SELECT_PHOTO) { success ->
                if (success) {
                    PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .isCamera(AVChatStatusManager.isIdle)
                        .imageEngine(GlideEngine.createGlideEngine())
                        .theme(R.style.picture_default_style_vshow)
                        .isAndroidQTransform(false)
                        .selectionMode(PictureConfig.SINGLE)
                        .isPreviewEggs(false)
                        .isPageStrategy(false)
                        .forResult(39)
                }
            }
        } else {
            signUp("")
        }
    }

    /**
     * Sends the sign-up; on success a centred dialog confirms it and the sign-up button gives way
     * to the chat button. The loading view is hidden whatever the result.
     */
    internal fun signUp(photo: String) {
        PopLoading.show(this)
        post("date/apply").addParam("id", dateId).addParam("photos", photo)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.sign_up_success)
                        .setMessage(R.string.sign_up_success_hint)
                        .setMessageGravity(Gravity.CENTER)
                        .build()
                        .show()
                    itemDateSignUp.visibility = View.GONE
                    itemDateChat.visibility = View.VISIBLE
                }
                PopLoading.dismiss(this)
            }

    }
    /**
     * Joins the tab label to the matching count from date, such as the comment label followed by
     * "12"; an unknown position or a null date gives "" or a "0" count.
     */
    private fun setTabTitle(position: Int): String {
        var title = ""
        if (fragments.isNotEmpty() && fragments.size > position) {
            val fragment = fragments[position]
            if (fragment is DateSignUpFragment) {
                title = getString(R.string.sign_up) + (date?.apply_count ?: "0")
            } else if (fragment is DateCommentFragment) {
                title = getString(R.string.comment) + (date?.comment_count ?: "0")
            } else if (fragment is DateLikeFragment) {
                title = getString(R.string.like) + (date?.like_count ?: "0")
            }
        }
        return title
    }


    /**
     * Sets the collapsed toolbar height to 48 dp and pushes the tabs below the measured header
     * plus 8 dp, then tells the sign-up and comment pages how far the app bar has collapsed.
     */
    private fun initCoordinatorLayout() {
        var range = -1F
        collapsingToolbarLayout.minimumHeight = ScreenUtil.dp2px(48)
        val params = tabLayout.layoutParams as FrameLayout.LayoutParams
        params.topMargin = layoutDateInfo.measuredHeight + ScreenUtil.dp2px(8)
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Collapse fraction from 0 (open) to 1 (closed); for example an offset of -150
                // with a scroll range of 300 gives 0.5.
                val offset = abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)
                // range starts at -1, so the first offset is always forwarded; after that only
                // changes reach the fragments.
                if (offset != range) {
                    range = offset
                    for (fragment in fragments) {
                        if (fragment is DateSignUpFragment) {
                            fragment.onRangeChanged(range)
                        } else if (fragment is DateCommentFragment) {
                            fragment.onRangeChanged(range)
                        }
                    }
                }
            }
        })
    }

    /**
     * The creator sees item 0 (open or close comments) and, unless the date is closed, item 2
     * (close date); anyone else sees only item 1 (report). MoreItemClickListener gets the uid to
     * tell these apart.
     */
    private fun more(createUserId: Int) {
        val sheetDialogBuilder = BSheetDialog.Builder(this)
        if (createUserId == PreferencesManager.uid) {
            sheetDialogBuilder.addItem(0, if (commentPermission == "0") R.string.close_comment else R.string.open_comment)
            if (dateState != "1") {
                sheetDialogBuilder.addItem(2, R.string.close_date)
            }
        } else {
            sheetDialogBuilder.addItem(1, R.string.report)
        }
        sheetDialogBuilder.setOnItemClickListener(MoreItemClickListener(this, createUserId))
            .build().show()
    }

    /**
     * Handles the update broadcast: for this date, "delete" closes the screen and any other action
     * reloads it; for another id, a "followUser" action whose id matches the creator's uid also
     * reloads, so the follow button can change.
     */
    private val mAdDownLoadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.hasExtra("id")) {
                val id = intent.getStringExtra("id")!!
                if (id == dateId) {
                    if (intent.getStringExtra("action") == "delete") {
                        finish()
                    } else {
                        getDate(id)
                    }
                }else if(intent.getStringExtra("action")=="followUser"){
                    date?.let {
                        if(id==it.created_by_user.uid.toString()){
                            getDate(it.id)
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers with the local broadcast manager only; onDestroy unregisters through the same
     * manager.
     */
    private fun receiveAdDownload() {
        broadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.solrorel.vshow.action.updateDate")
        broadcastManager?.registerReceiver(mAdDownLoadReceiver, intentFilter)
    }

    /**
     * Fetches the date and rebinds the header and tab titles; any error code closes the screen. On
     * the first load, a creator with fewer than three pages gets the sign-up page at index 0, and
     * the size check keeps it from being added twice when setFragment already added it.
     */
    private fun getDate(id: String, isInit: Boolean = false) {
        post("dynamic/view")
            .addParam("id", id)
            .start(DateDetail::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    date = it.data
                    if (isInit) {
                        if (date!!.created_by_user.uid == PreferencesManager.uid) {
                            if (fragments.size < 3) {
                                val signUpFragment = DateSignUpFragment()
                                val args = Bundle()
                                args.putString("dateId", dateId)
                                signUpFragment.arguments = args
                                fragments.add(0, signUpFragment)
                                viewPagerAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                    viewPagerAdapter.notifyDataSetChanged()
                    tabLayout.invalidate()
                    setData()
                } else {
                    finishAfterTransition()
                }
            }
    }

    /**
     * Binds every header view from date and copies its comment and state flags; it does nothing
     * while date is null. It ends by waiting for the next layout of the header so
     * initCoordinatorLayout runs with its measured height.
     */
    private fun setData() {
        date?.let {
            commentPermission = it.comment_permission
            dateState = it.date_state
            ImageLoader.displayImage(this, it.created_by_user.avatar, itemDateAvatar, 168, 168)
            itemDateNickname.text = it.created_by_user.nickname
            itemDateInfo.visibility = View.VISIBLE
            itemDateGender.visibility = View.VISIBLE
            itemDateGender.setGenderAngAge(it.created_by_user.gender, it.created_by_user.age)
            itemDateInfo.setCompoundDrawables(addressDrawable, null, null, null)
            itemDateInfo.text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(it.created_by_user.country))
            itemDateMore.visibility = View.GONE
            if (it.created_by_user.uid == PreferencesManager.uid) {
                itemDateFollow.visibility = View.GONE
            } else {
                // The follow button shows only for other users' dates that the viewer does not
                // follow yet, where isFav is 0.
                itemDateFollow.visibility = if (it.created_by_user.isFav == 0) View.VISIBLE else View.GONE
            }
            if (it.photos.isNotEmpty()) {
                itemDatePhoto.visibility = View.VISIBLE
                loadImage(it, itemDatePhoto)
            }
            if (it.text.isNotEmpty()) {
                itemDateContent.visibility = View.VISIBLE
                itemDateContent.text = it.text
            } else {
                itemDateContent.visibility = View.GONE
            }
            itemDateStatus.visibility = if (it.date_state == "1") View.VISIBLE else View.GONE

            itemDateReleaseTime.text = it.created_time
            itemDateTheme.text = it.type_name
            itemDateTime.text = it.date_time

            itemDateCity.text = it.city+"\u00b7"
            itemDateLocal.text = it.addressName
            itemDateExcept.text = getString(R.string.expect_it) + ":" + it.expect_tags
            itemDateNumber.text = getString(R.string.add_party_number) + ":" + it.expect_num + getString(R.string._presonal)
            itemDateCommentText.visibility = if (it.comment_permission == "0") View.VISIBLE else View.GONE
            itemDateCommentText.text = getString(R.string.comment)
            setLikes()
            // Sign-up is offered only to non-creators while apply_state is "1", the date is still
            // open ("0") and the viewer has not applied (apply_at "0"); once apply_at is "1", the
            // chat button below shows instead.
            itemDateSignUp.visibility = if (it.created_by_user.uid != PreferencesManager.uid && it.apply_state == "1" && it.date_state == "0" && it.apply_at == "0") View.VISIBLE else View.GONE

            itemDateChat.visibility = if (it.created_by_user.uid != PreferencesManager.uid && it.apply_at == "1") View.VISIBLE else View.GONE
            // An empty apply_count is shown as 0 rather than being parsed.
            itemDateSignUp.text = getString(R.string.date_list_sign_up, if (it.apply_count.isEmpty()) 0 else it.apply_count.toInt())

            layoutDateInfo.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    /**
     * Shows up to three liker avatars from like_list_short, hides the row when the list is empty,
     * and picks the liked icon when like_at parses above zero.
     */
    private fun setLikes() {
        val count = date!!.like_list_short.size
        when (count) {
            0 -> {
                itemDateLikes.visibility = View.GONE
            }
            1 -> {
                itemDateLikes.visibility = View.VISIBLE
                itemDateLikeOne.visibility = View.VISIBLE
                itemDateLikeTwo.visibility = View.GONE
                itemDateLikeThree.visibility = View.GONE
                ImageLoader.displayImage(this, (date!!.like_list_short[0] as Dynamic.LikeUser).avatar, itemDateLikeOne, 168, 168)
            }
            2 -> {
                itemDateLikes.visibility = View.VISIBLE
                itemDateLikeOne.visibility = View.VISIBLE
                itemDateLikeTwo.visibility = View.VISIBLE
                itemDateLikeThree.visibility = View.GONE
                ImageLoader.displayImage(this, (date!!.like_list_short[0] as Dynamic.LikeUser).avatar, itemDateLikeOne, 168, 168)
                ImageLoader.displayImage(this, (date!!.like_list_short[1] as Dynamic.LikeUser).avatar, itemDateLikeTwo, 168, 168)
            }
            else -> {
                itemDateLikes.visibility = View.VISIBLE
                itemDateLikeOne.visibility = View.VISIBLE
                itemDateLikeTwo.visibility = View.VISIBLE
                itemDateLikeThree.visibility = View.VISIBLE
                ImageLoader.displayImage(this, (date!!.like_list_short[0] as Dynamic.LikeUser).avatar, itemDateLikeOne, 168, 168)
                ImageLoader.displayImage(this, (date!!.like_list_short[1] as Dynamic.LikeUser).avatar, itemDateLikeTwo, 168, 168)
                ImageLoader.displayImage(this, (date!!.like_list_short[2] as Dynamic.LikeUser).avatar, itemDateLikeThree, 168, 168)
            }
        }
        itemDateLikeText.text = getString(R.string.like)
        if (date!!.like_at.toLong() > 0) {
            itemDateLikeText.setCompoundDrawables(likeDrawable, null, null, null)
        } else {
            itemDateLikeText.setCompoundDrawables(unLikeDrawable, null, null, null)
        }
    }

    /**
     * Splits the comma list of photo URLs, dropping empty and repeated entries (so "a,,b,a"
     * becomes a and b), and lays them out three to a row.
     */
    private fun loadImage(date: Dynamic, itemDynamicPhoto: GridLayout) {
        itemDynamicPhoto.removeAllViews()
        val params = itemDynamicPhoto.layoutParams as ConstraintLayout.LayoutParams
        val images = ArrayList<String>()
        date.photos.split(",").forEach {
            if (it.isNotEmpty() && !images.contains(it))
                images.add(it)
        }
        if (images.isNotEmpty()) {
            // Rows are rounded up: 4 images give 4 / 3 + 1 = 2 rows, so the grid height is (2 * 81
            // + 1) * scale, that is cells of 81 plus a 1-unit gap.
            val rowCount = if (images.size % 3 > 0) {
                images.size / 3 + 1
            } else {
                images.size / 3
            }
            params.height = ScreenUtil.dp2pxByScale((rowCount * 81 + (rowCount - 1) * 1) * scale)
            // Each image spans two grid rows and two columns, so six rows hold three image rows;
            // index 4, for example, takes rows 2-3 and columns 2-3. Images past the ninth are not
            // placed.
            itemDynamicPhoto.rowCount = 6
            for (index in images.withIndex()) {
                if (index.index < 3) {
                    val rowSpec = GridLayout.spec(0, 2)
                    val columnSpec = GridLayout.spec(index.index * 2, 2)
                    addImage(index.index, images, rowSpec, columnSpec, ScreenUtil.dp2px(81), ScreenUtil.dp2px(81), itemDynamicPhoto)
                } else if (index.index < 6) {
                    val rowSpec = GridLayout.spec(2, 2)
                    val columnSpec = GridLayout.spec((index.index - 3) * 2, 2)
                    addImage(index.index, images, rowSpec, columnSpec, ScreenUtil.dp2px(81), ScreenUtil.dp2px(81), itemDynamicPhoto)
                } else if (index.index < 9) {
                    val rowSpec = GridLayout.spec(4, 2)
                    val columnSpec = GridLayout.spec((index.index - 6) * 2, 2)
                    addImage(index.index, images, rowSpec, columnSpec, ScreenUtil.dp2px(81), ScreenUtil.dp2px(81), itemDynamicPhoto)
                }
            }
        } else {
            params.height = 0
        }
        itemDynamicPhoto.layoutParams = params
    }

    /**
     * Takes an ImageView from the shared pool, so the drawable, transition name and any old click
     * state are reset before it is reused; the tag holds the image URL.
     */
    private fun addImage(position: Int, images: ArrayList<String>, rawSpec: GridLayout.Spec, columnSpec: GridLayout.Spec, width: Int, height: Int, itemDynamicPhoto: GridLayout) {
        val imageView = ImageViewPool.getImageView(this)
        imageView.setImageDrawable(null)
        imageView.transitionName = null
        imageView.tag = images[position]
        // A pooled view may still carry grid params from earlier use; they are kept and their
        // specs overwritten below.
        if (imageView.layoutParams == null) {
            imageView.layoutParams = GridLayout.LayoutParams(rawSpec, columnSpec)
        }
        val params = imageView.layoutParams as GridLayout.LayoutParams
        params.rowSpec = rawSpec
        params.columnSpec = columnSpec
        // Cell size is the 81 dp base times ScreenUtil.scale360 and this screen's scale, with a
        // margin of half the scale on every side.
        params.width = (width * ScreenUtil.scale360 * scale).toInt()
        params.height = (height * ScreenUtil.scale360 * scale).toInt()
        params.setMargins(
            ScreenUtil.dp2pxByScale(scale * 0.5F),
            ScreenUtil.dp2pxByScale(scale * 0.5F),
            ScreenUtil.dp2pxByScale(scale * 0.5F),
            ScreenUtil.dp2pxByScale(scale * 0.5F)
        )
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.isFocusable = true
        imageView.isClickable = true
        imageView.onClick(DateDetailImageClickListener(this, images, position, itemDynamicPhoto)::onClick)
        imageView.setCornerRadius(0)
        ImageLoader.displayImage(this, images[position], imageView, params.width, params.height)
        itemDynamicPhoto.addView(imageView)
    }

    /**
     * Runs once per registration: it removes itself at once, then sizes the collapsing header from
     * the now-measured layoutDateInfo.
     */
    private val onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val root = findViewById<View>(R.id.layoutDateInfo)
            root.viewTreeObserver.removeOnGlobalLayoutListener(this)
            initCoordinatorLayout()
        }
    }
}
