/*
 * Shows one user's profile: a collapsing header with avatar, name and counts, with a two-page
 * pager of dynamics and albums below it. onCreate reads the uid and gives it to both fragments. It
 * then builds the collapsing header and the pager, and getDataFromServer loads the profile and
 * fills the views. Follow, block, unblock and photo upload refresh the page by calling
 * getDataFromServer again. The app bar's scroll offset drives colour, margin and alpha changes in
 * the header and is also passed to both fragments. The fields user, fav and chatUp hold the loaded
 * state that more, sendText and editMark rely on, so user must be loaded before those run.
 */
package com.solrorel.vshow.modules.user

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.AlbumList
import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.location.LocationManager
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.GradientTranslateAnimationView
import com.solrorel.vshow.widgets.InputDialog
import com.solrorel.vshow.widgets.PopLoading
import java.util.ArrayList
import kotlin.jvm.functions.Function7
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_home_page.*

class HomePageOldActivity : RootActivity() {
    companion object {
        /**
         * Starts HomePageActivity, not this class, and puts the uid in the "uid" extra.
         */
        fun to(context: Context, uid: Int) {
            context.startActivity(
                Intent(context, HomePageActivity::class.java).putExtra("uid", uid)
            )
        }

        /**
         * Same as the one-argument form, but also passes "position", the pager page to open.
         * initView ignores it unless it is below the page count of 2.
         */
        fun to(context: Context, uid: Int, position: Int) {
            context.startActivity(
                Intent(context, HomePageActivity::class.java).putExtra("uid", uid)
                    .putExtra("position", position)
            )
        }

        private object NoOpLocationCallback : Function7<Boolean, Double, Double, Float, String, String, String, Unit> {
            override fun invoke(p1: Boolean, p2: Double, p3: Double, p4: Float, p5: String, p6: String, p7: String) {}
        }
    }

    // Counts shown in the two tab titles. The setters compare against these, so the pager is
    // refreshed only when a count really changes.
    private var albumCount = 0
    private var dynamicCount = 0
    // Page to open first, from the "position" extra; 0 (dynamics) when the extra is absent.
    private var position = 0

    // Profile owner's id from the "uid" extra, 0 when the extra is missing. Everywhere it is
    // compared with PreferencesManager.uid to choose the own-profile or other-profile layout.
    var uid = 0
    var user: User? = null
    // 0 means not followed, which shows the follow button. more() offers the unfollow and remark
    // items only when this is exactly 1.
    @JvmField
    var fav = 0
    // 0 puts the chat-up label and icon on the chat button; any other value gives the plain chat
    // label. It starts at 1 until the profile loads, and sendText sets it back to 1 after a
    // successful send.
    var chatUp = 1

    // Both fragments are created with the activity, so onCreate can set their arguments and the
    // pager adapter always hands out these same instances.
    private val homePageDynamicFragment = HomePageDynamicFragment()
    val homePageAlbumFragment = HomePageAlbumFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closes every other open HomePageActivity tracked by ActivityList and keeps this one.
        ActivityList.findActivity(HomePageActivity::class.java.name).filter { it != this }
            .forEach { it.finish() }

        uid = intent.getIntExtra("uid", 0)
        position = intent.getIntExtra("position", 0)
        // Arguments are set here, before initView attaches the fragments through the pager
        // adapter.
        homePageDynamicFragment.arguments = Bundle().apply {
            putInt("uid", uid)
        }

        homePageAlbumFragment.arguments = Bundle().apply {
            putInt("uid", uid)
        }

        // The layout must be set before the init calls, because they reach views through the
        // synthetic references of activity_home_page.
        setContentView(R.layout.activity_home_page)
        initCoordinatorLayout()
        initView()
        // Asks for a location only when location permission is already granted. The callback
        // discards all seven values.
        if (PermissionUtil.hasPermissions(*ActivityPermissionRequest.LOCATION)) {
            LocationManager.getLocation { _, _, _, _, _, _, _ -> }
        }
        // initData = true makes a failed first load close the screen instead of leaving it empty.
        getDataFromServer(initData = true)

        PressEffectUtil.addPressEffect(
            backButton,
            moreButton,
            copyUserIdButton,
            actionButton,
            followButton,
            chatButton,
            videoCallButton,
            datingLayout
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the press effects from the same eight views that onCreate added them to.
        PressEffectUtil.removePressEffect(
            backButton,
            moreButton,
            copyUserIdButton,
            actionButton,
            followButton,
            chatButton,
            videoCallButton,
            datingLayout
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 29 goes straight to the album fragment whatever the result code, and skips
        // the handling below.
        if (requestCode == 29) {
            homePageAlbumFragment.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                10 -> {
                    // Code 10 is the gallery pick started by addPhoto. The loading overlay shown
                    // here is dismissed by UploadCallback on success, on empty results and on
                    // failure.
                    val list = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                    if (list.isNotEmpty()) {
                        PopLoading.show(this)
                        UploadTaskManager.getInstance()
                            .addTask(
                                UploadTask2(list),
                                UploadCallback()
                            )
                    }
                }
                // An OK result with code 22 only reloads the profile.
                22 -> {
                    getDataFromServer()
                }
            }
        }
    }

    // Posts user/info for the listed fields of uid and fills the header on success. When initData
    // is true, a failed request finishes the activity. On later refreshes a failure leaves the
    // current views as they were.
    fun getDataFromServer(initData: Boolean = false) {
        post(this, "user/info")
            .addParam(
                "infos",
                Apis.getApiUserInfo(
                    "uid",
                    "is_black",
                    "nickname",
                    "age",
                    "gender",
                    "avatar",
                    "sign",
                    "country",
                    "is_fav",
                    "state",
                    "photo_count",
                    "dynamic_count",
                    "is_dating",
                    "is_first_chat",
                    "origin_nickname",
                    "fav_count",
                    "follow_count"
                )
            )
            .addParam("type", "homepage")
            .addParam("uid", uid)
            .start(User::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    user = it

                    ImageLoader.displayImage(
                        this@HomePageOldActivity,
                        FileUtil.getFileUrl(it.avatar),
                        avatarView
                    )
                    showNameView.text = it.nickname

                    // The original nickname is shown in brackets next to the display name only
                    // when the two differ.
                    if (it.nickname != it.originNickname) {
                        nicknameView.visibility = View.VISIBLE
                        nicknameView.text = "(${it.originNickname})"
                    } else {
                        nicknameView.visibility = View.GONE
                    }

                    genderView.setGenderAngAge(it.gender, it.age)

                    // The stored country value is turned into a country code first, then into a
                    // display name for that code.
                    countryView.text =
                        LocaleUtil.getCountryCodeDisplayName(
                            LocaleUtil.getCountryCode(
                                it.country
                            )
                        )

                    userIdView.text = "ID:${it.uid}"
                    signView.text = it.sign

                    // These refresh the tab titles only if the loaded counts differ from the
                    // cached ones.
                    setAlbumCount(it.albumCount)
                    setDynamicCount(it.dynamicCount)

                    userExtraInfoLayout.visibility = View.VISIBLE
                    userBaseInfoLayout.visibility = View.VISIBLE

                    this.fav = it.isFav
                    this.chatUp = it.isFirstChat
                    favCount.text = it.favCount.toString()
                    fansCount.text = it.followCount.toString()

                    followButton.visibility = if (fav == 0) View.VISIBLE else View.GONE

                    // On your own profile the follow/chat/call row is hidden. For other users it
                    // is shown, and the dating state chooses which mask, banner and call button
                    // appear.
                    if (uid == PreferencesManager.uid) {
                        otherUserHomePageActionButtonLayout.visibility = View.GONE
                    } else {
                        otherUserHomePageActionButtonLayout.visibility = View.VISIBLE
                        // A non-zero isDating swaps the black mask for the animated gradient mask,
                        // four screen widths wide with a 3400 ms cycle. It also shows the dating
                        // banner and the animated call button. Zero restores the black mask and
                        // the plain call button.
                        if (it.isDating != 0) {
                            avatarBottomBlackMask.visibility = View.GONE
                            avatarBottomMask.visibility = View.VISIBLE
                            avatarBottomMask.layoutParams.width =
                                resources.displayMetrics.widthPixels * 4
                            avatarBottomMask.setColors(
                                0xFFF833FF.toInt(),
                                0xFF5F4BFF.toInt(),
                                0xFF00FFE3.toInt()
                            )
                            avatarBottomMask.setFading(
                                GradientTranslateAnimationView.Orientation.VERTICAL,
                                floatArrayOf(0f, 0.5f),
                                floatArrayOf(0f, 1f)
                            )
                            avatarBottomMask.setDuration(3400)
                            avatarBottomMask.setRadius(0f)
                            datingLayout.visibility = View.VISIBLE

                            ImageLoader.displayAnimatedWebp(
                                this@HomePageOldActivity,
                                R.drawable.vshow_0_45s,
                                datingAnimation
                            )

                            datingCallButton.setColors(
                                0xFFFF22EB.toInt(),
                                0xFFFF3ECA.toInt(),
                                0xFFFF5DA7.toInt(),
                                0xFFFF7788.toInt(),
                                0xFFFF916A.toInt(),
                                0xFFFF7788.toInt(),
                                0xFFFF5DA7.toInt(),
                                0xFFFF3ECA.toInt()
                            )
                            datingCallButton.setDuration(1000)
                            datingCallButton.setRadius(ScreenUtil.dp2px(20).toFloat())

                            ImageLoader.displayAnimatedWebp(
                                this@HomePageOldActivity,
                                R.drawable.calling_animation,
                                callAnimationView
                            )

                            notDatingCallButton.visibility = View.GONE
                            datingCallButton.visibility = View.VISIBLE
                        } else {
                            datingLayout.visibility = View.GONE
                            datingCallButton.visibility = View.GONE
                            notDatingCallButton.visibility = View.VISIBLE
                            avatarBottomMask.visibility = View.GONE
                            avatarBottomBlackMask.visibility = View.VISIBLE
                        }
                        // When chatUp is 0 the button offers a chat-up with its own icon. After a
                        // chat-up is sent, sendText switches the button to the plain chat form.
                        if (chatUp == 0) {
                            val left =
                                resources.getDrawable(R.drawable.xq_ds_icon, null)
                            // setCompoundDrawables draws the drawable within its own bounds, so
                            // they are set to the intrinsic size first. Without bounds the icon
                            // would have no size and would not be drawn.
                            left.setBounds(
                                0,
                                0,
                                left.intrinsicWidth,
                                left.intrinsicHeight
                            )
                            chatButton!!.setCompoundDrawables(
                                left,
                                null,
                                null,
                                null
                            )
                            chatButton.text = getText(R.string.chat_up)
                        } else {
                            val left =
                                resources.getDrawable(R.drawable.xq_sl_icon, null)
                            left.setBounds(
                                0,
                                0,
                                left.intrinsicWidth,
                                left.intrinsicHeight
                            )
                            chatButton!!.setCompoundDrawables(
                                left,
                                null,
                                null,
                                null
                            )
                            chatButton.text = getText(R.string.chat)
                        }
                    }

                    otherUserHomePageActionButtonLayout.visibility =
                        if (uid != PreferencesManager.uid) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                } else if (initData) {
                    // Only the first load closes the screen on error, so a page that never loaded
                    // is not left blank.
                    finishAfterTransition()
                }
            }
    }

    // Caches the count and calls notifyDataSetChanged only when it changes. Because tabLayout was
    // set up with auto-refresh, this rebuilds the tab titles from getPageTitle.
    fun setAlbumCount(albumCount: Int) {
        if (this.albumCount != albumCount) {
            this.albumCount = albumCount
            viewPager.adapter!!.notifyDataSetChanged()
        }
    }

    fun setDynamicCount(dynamicCount: Int) {
        if (this.dynamicCount != dynamicCount) {
            this.dynamicCount = dynamicCount
            viewPager.adapter!!.notifyDataSetChanged()
        }
    }

    fun getDynamicCount(): Int {
        return dynamicCount
    }

    // Updates the follow state and the follow button without a reload. more() reads the new value
    // the next time it opens.
    fun setFav(isFav: Int) {
        this.fav = isFav
        followButton.visibility = if (fav == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    // Sizes the header from the screen width and wires two listeners: one tracks userIdView's
    // position and one tracks the app bar offset. Both listeners share lastRange and the expanded
    // top margin.
    private fun initCoordinatorLayout() {
        // Last collapse fraction applied, shared by both listeners. Starting at -1 ensures the
        // first offset callback always differs and gets applied.
        var lastRange = -1f
        collapsingToolbarLayout.minimumHeight = ScreenUtil.dp2px(92) + ScreenUtil.statusBarHeight
        val screenWidth = resources.displayMetrics.widthPixels

        // The collapse fraction at which the base info reaches its collapsed position. For
        // example, a width of 1080 px, 48dp = 144 px and a 72 px status bar give 864 / 1080 = 0.8.
        val minUserInfoLayoutScale =
            (screenWidth - ScreenUtil.dp2px(48) - ScreenUtil.statusBarHeight).toFloat() / screenWidth

        // The avatar area is a square as wide as the screen, and the top and bottom masks each
        // cover a third of it.
        avatarLayout.layoutParams.height = screenWidth
        avatarTopMask.layoutParams.height = screenWidth / 3
        avatarBottomMask.layoutParams.height = screenWidth / 3


        val userBaseInfoLayoutMinStartMargin = ScreenUtil.dp2px(16);
        val userBaseInfoLayoutMaxStartMargin = ScreenUtil.dp2px(48);
        val userBaseInfoLayoutMinTopMargin = ScreenUtil.statusBarHeight;
        // Starts at 0 and is set once userIdView has been laid out. The lambdas capture the
        // variable itself, so the offset listener sees the later value.
        var userBaseInfoLayoutMaxTopMargin = 0
        // Whenever userIdView moves vertically, the expanded top margin becomes 40dp above it and
        // the current collapse fraction is applied again.
        userIdView.addOnLayoutChangeListener { _, _, top, _, _, _, oldTop, _, _ ->
            if (top != oldTop) {
                userBaseInfoLayoutMaxTopMargin = top - ScreenUtil.dp2px(40)
                updateUserBaseInfoLayoutParams(
                    lastRange,
                    minUserInfoLayoutScale,
                    userBaseInfoLayoutMinStartMargin,
                    userBaseInfoLayoutMaxStartMargin,
                    userBaseInfoLayoutMinTopMargin,
                    userBaseInfoLayoutMaxTopMargin
                )
            }
        }
        // Initial state: the start margin is at its minimum and the top margin is at the expanded
        // value, which is still 0 at this point.
        userBaseInfoLayout.layoutParams.apply {
            this as FrameLayout.LayoutParams
            marginStart = userBaseInfoLayoutMinStartMargin
        }
        userBaseInfoLayout.layoutParams.apply {
            this as FrameLayout.LayoutParams
            topMargin = userBaseInfoLayoutMaxTopMargin
        }

        userExtraInfoLayout.layoutParams.height = screenWidth

        // The action bar is padded below the status bar. The tabs are pushed down by one screen
        // width so they begin under the square avatar.
        actionBarLayout.setPadding(0, ScreenUtil.statusBarHeight, 0, 0)
        tabLayout.layoutParams.apply {
            this as FrameLayout.LayoutParams
            topMargin = screenWidth
        }

        val evaluator = ArgbEvaluator()
        // The offset is 0 when expanded and -totalScrollRange when fully collapsed, so range runs
        // from 0 to 1. For example, -300 of 600 gives 0.5. Work is done only when range changes.
        appBarLayout.addOnOffsetChangedListener { appBarLayout, i ->
            val range = abs(i.toFloat() / appBarLayout.totalScrollRange)
            if (range != lastRange) {
                lastRange = range
                // The bar goes from the same dark colour with zero alpha to fully opaque, so at
                // range 0.5 it is about half opaque.
                actionBarLayout.setBackgroundColor(
                    evaluator.evaluate(
                        range,
                        0x121212,
                        0xFF121212.toInt()
                    ) as Int
                )
                // Both names fade from white toward a light grey as the header collapses. The
                // original nickname keeps half alpha throughout.
                nicknameView.setTextColor(
                    evaluator.evaluate(
                        range,
                        0x80FFFFFF.toInt(),
                        0x80DDDDDD.toInt()
                    ) as Int
                )
                showNameView.setTextColor(
                    evaluator.evaluate(
                        range,
                        0xFFFFFFFF.toInt(),
                        0xFFDDDDDD.toInt()
                    ) as Int
                )

                updateUserBaseInfoLayoutParams(
                    range,
                    minUserInfoLayoutScale,
                    userBaseInfoLayoutMinStartMargin,
                    userBaseInfoLayoutMaxStartMargin,
                    userBaseInfoLayoutMinTopMargin,
                    userBaseInfoLayoutMaxTopMargin
                )
                // Both fragments receive the same collapse fraction.
                homePageAlbumFragment.onRangeChanged(range)
                homePageDynamicFragment.onRangeChanged(range)
            }
        }
    }

    // Moves the base info layout between its expanded and collapsed positions
    private fun updateUserBaseInfoLayoutParams(
        range: Float,
        rangeOffset: Float,
        minMarginStart: Int,
        maxMarginStart: Int,
        minMarginTop: Int,
        maxMarginTop: Int
    ) {
        // alpha is the progress toward the collapsed position, capped at 1 once range reaches
        // rangeOffset. With rangeOffset 0.8 and range 0.4, alpha is 0.5. The gender view is then
        // half transparent, and the start margin is 48 + (144 - 48) * 0.5 = 96 px when 16dp = 48
        // px. The top margin sits halfway between its collapsed and expanded values.
        var alpha = range / rangeOffset
        if (alpha > 1f) {
            alpha = 1f
        }
        genderView.alpha = 1 - alpha
        val params = userBaseInfoLayout.layoutParams as FrameLayout.LayoutParams
        params.marginStart = minMarginStart + ((maxMarginStart - minMarginStart) * alpha).toInt()
        params.topMargin = minMarginTop + ((maxMarginTop - minMarginTop) * (1 - alpha)).toInt()
        // Assigning layoutParams back is what requests a new layout with the changed margins.
        userBaseInfoLayout.layoutParams = params
    }

    private fun initView() {
        userIdView.typeface = FontsUtil.centuryGothicRegular
        favCount.typeface = FontsUtil.centuryGothicBold
        fansCount.typeface = FontsUtil.centuryGothicBold
        if (uid == PreferencesManager.uid) {
            // On your own profile the more button shows a different icon and the action button is
            // shown. For other users the action button stays hidden.
            moreButton.setImageResource(R.drawable.bj_icon)
            actionButton.visibility = View.VISIBLE
            ImageLoader.displayImage(
                this,
                FileUtil.getFileUrl(PreferencesManager.userAvatar),
                avatarView
            )
        } else {
            moreButton.setImageResource(R.drawable.my_back_more)
            actionButton.visibility = View.GONE
        }

        // A limit of 3 keeps both pages alive, since there are only two. Only the current page is
        // resumed.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = object : FragmentPagerAdapter(
            supportFragmentManager,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            // Position 0 is dynamics and any other position is albums. getCount fixes the number
            // of pages at 2.
            override fun getItem(position: Int): BaseFragment {
                return when (position) {
                    0 -> homePageDynamicFragment
                    else -> homePageAlbumFragment
                }
            }

            // Titles are formatted from the cached counts, so they are only as fresh as the last
            // setter call.
            override fun getPageTitle(position: Int): String {
                return when (position) {
                    0 -> getString(R.string._dynamic, dynamicCount)
                    else -> getString(R.string._album, albumCount)
                }
            }

            override fun getCount(): Int {
                return 2
            }
        }

        // On your own profile the action button follows the page. Dynamics shows the post icon
        // with the accent tint, and albums shows the photo icon with the pink tint. It pops in
        // again on every change.
        if (uid == PreferencesManager.uid) {
            actionButton.setImageResource(R.drawable.icon_personal_post)
            actionButton.backgroundTintList = ColorTintUtil.getColorAccentTint()
            showActionButton()
            viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    if (position != 0) {
                        actionButton.setImageResource(R.drawable.icon_personal_photo)
                        actionButton.backgroundTintList = ColorTintUtil.getColorAccentPinkTint()
                    } else {
                        actionButton.setImageResource(R.drawable.icon_personal_post)
                        actionButton.backgroundTintList = ColorTintUtil.getColorAccentTint()
                    }
                    showActionButton()
                }
            })
        }
        tabLayout.setupWithViewPager(viewPager, true)
        actionButton.onClick(AddButtonClickListener(this))
        backButton.onClick {
            onBackPressed()
        }
        moreButton.onClick(ProfileButtonClickListener(this))
        followButton.onClick(FollowButtonClickListener(this))
        chatButton.onClick(ChatButtonClickListener(this))
        // The video call button and the dating banner both start a call to uid.
        videoCallButton.onClick {
            AVChatManager.call(this, uid)
        }
        datingLayout.onClick {
            AVChatManager.call(this, uid)
        }
        copyUserIdButton.onClick {
            OtherUtil.copyToClipboard(this, uid.toString())
            ToastUtils.showToast(R.string.copy_success)
        }
        // A requested page is applied only if it exists. For example, position 5 is ignored and
        // the pager stays on page 0.
        if (position < viewPager.adapter!!.count) {
            viewPager.currentItem = position
        }
    }

    // Sends a chat-up text to uid through coin/text. It records the message in ChatMessageManager
    // whether or not the request succeeds. It needs user to be loaded, because it reads the avatar
    // and nickname with !!.
    fun sendText(chatUpData: ChatUpList.ChatUpText) {
        val textMessage = TextMessage(
            uid,
            user!!.avatar,
            user!!.nickname,
            chatUpData.content
        )
        post(this, "coin/text")
            .addParam("to_uid", textMessage.message!!.toUid)
            .addParam("content", textMessage.message!!.content)
            .apply {
                // chat_up_id is added only when the signed-in user's gender value is 2.
                if (PreferencesManager.userGender == 2) {
                    addParam("chat_up_id", chatUpData.id)
                }
            }
            .start(SendMessageModel::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    ToastUtils.showToast(R.string.chat_up_success)
                    // On success the message takes state 1 and the server's time and ids, and the
                    // chat button switches to its plain chat form.
                    textMessage.message!!.state = 1
                    textMessage.message!!.createTime = it.serverMsg.created_at_ms.toLong()
                    textMessage.message!!.msgID = it.serverMsg.msg_id
                    textMessage.message!!.chat_text_id = it.serverMsg.chat_text_id
                    chatUp = 1

                    val left =
                        resources.getDrawable(R.drawable.xq_sl_icon, null)
                    left.setBounds(
                        0,
                        0,
                        left.intrinsicWidth,
                        left.intrinsicHeight
                    )
                    chatButton!!.setCompoundDrawables(
                        left,
                        null,
                        null,
                        null
                    )
                    chatButton.text = getText(R.string.chat)
                } else {
                    // On failure the message gets state -1 and a local time 500 ms in the future.
                    textMessage.message!!.state = -1
                    textMessage.message!!.createTime = System.currentTimeMillis() + 500
                }
                ChatMessageManager.getInstance().addOrUpdate(textMessage)
            }
    }

    // Cancels any running pop-in first, then restarts from invisible at 0.32 scale and grows to
    // full size over 200 ms.
    private fun showActionButton() {
        actionButton.animate().cancel()
        actionButton.alpha = 0f
        actionButton.scaleX = 0.32f
        actionButton.scaleY = 0.32f
        actionButton.animate().scaleX(1f).scaleY(1f)
            .alpha(1f).setDuration(200).start()
    }

    // Builds the bottom sheet with numeric item ids: 5 unfollow and 4 remark (only when followed),
    // 2 block or unblock depending on isBlack, and 3 report. It needs user to be loaded.
    fun more() {
        BSheetDialog.Builder(this).apply {
            if (fav == 1) {
                addItem(5, getString(R.string.cancle_follow))
                addItem(4, R.string.edit_mark)
            }
            addItem(
                2, if (user!!.isBlack == 0) {
                    R.string.pull_black
                } else {
                    R.string.remove_blacklist
                }
            )
            addItem(3, R.string.report)
        }.setOnItemClickListener(HomePageOldMoreItemClickListener(this)).build().show()
    }

    // A successful block closes the profile. Unblocking instead reloads it.
    fun addBlackList() {
        post(this, "user-blacklist/create")
            .addParam("uid", uid)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    finishAfterTransition()
                }
            }
    }

    fun removeBlackList() {
        post(this, "user-blacklist/delete")
            .addParam("uid", uid)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    getDataFromServer()
                }
            }
    }

    // Once permission is granted, opens the gallery for images only, up to 9 of them. The camera
    // is offered only while AVChatStatusManager.isIdle. The result returns to onActivityResult
    // with request code 10, and a denial does nothing here.
    fun addPhoto() {
        PermissionUtil.requestPermissions(
            R.string.select_photo_permission_denied_hint,
            ActivityPermissionRequest.SELECT_PHOTO
        ) {
            if (it) {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .isCamera(AVChatStatusManager.isIdle)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .theme(R.style.picture_default_style_vshow)
                    .isAndroidQTransform(false)
                    .selectionMode(2)
                    .maxSelectNum(9)
                    .isPreviewEggs(false)
                    .isPageStrategy(false)
                    .forResult(10)
            }
        }
    }

    // Opens a remark dialog prefilled with the loaded nickname and limited to 16 characters. It
    // needs user to be loaded.
    fun editMark() {
        InputDialog.Builder(this)
            .setTitle(R.string.mark_name)
            .setInputHint("")
            .setCancelable(true)
            .setText(user!!.nickname)
            .setMaxLength(16)
            .setPositiveButtonText(R.string.save)
            .setOnSelectedListener(EditMarkListener(this))
            .build().show()
    }

    // Receives upload results for the picked photos and registers the uploaded files with
    // photo/create.
    private inner class UploadCallback : IUploadCallback {
        override fun onSuccess(requestTag: Int, fileItems: ArrayList<UploadFile>?) {
            // Switches to the main dispatcher before showing toasts, touching the overlay or
            // starting requests.
            launchWithMainDispatcher {
                if (fileItems.isNullOrEmpty()) {
                    ToastUtils.showToast(R.string.upload_failure)
                    PopLoading.dismiss(this@HomePageOldActivity)
                    return@launchWithMainDispatcher
                }

                // File names are joined with a separator after each one. For example, a.jpg and
                // b.jpg give "a.jpg|b.jpg|".
                val sb = StringBuilder()
                for (uploadFile in fileItems) {
                    sb.append(uploadFile.file_name)
                    sb.append("|")
                }

                post(this@HomePageOldActivity, "photo/create")
                    .addParam("photos", sb.toString())
                    .addParam("created_in", "photo_list")
                    .start(AlbumList::class.java) { response ->
                        if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                            // On success the profile is reloaded to update the counts, and the new
                            // albums go to the album fragment.
                            getDataFromServer()
                            homePageAlbumFragment.onAlbumAdded(response.albumList)
                            ToastUtils.showToast(R.string.upload_success)
                        }
                        // The overlay is dismissed whatever the response, so a failed registration
                        // does not leave it on screen.
                        PopLoading.dismiss(this@HomePageOldActivity)
                    }
            }
        }

        /**
         * A failure of any file reports upload failure and dismisses the overlay on the main
         * dispatcher.
         */
        override fun onFailure(requestTag: Int, fileIndex: Int, errorCode: Int) {
            uploadFailure()
        }

        private fun uploadFailure() {
            launchWithMainDispatcher {
                ToastUtils.showToast(R.string.upload_failure)
                PopLoading.dismiss(this@HomePageOldActivity)
            }
        }
    }

}
