/*
 * Shows one user's profile page, chosen by the "uid" extra, and gives the owner editing tools that
 * visitors do not get. onCreate builds the layout, wires the collapsing header and buttons, then
 * sends three separate "user/info" requests for the profile, the avatar list and the tag list;
 * UserInfoCallback and HomePageAvatarListCallback get the first two. Almost every branch compares
 * uid with PreferencesManager.uid to pick the owner or visitor path. Screens that can change
 * profile data set needRefresh before they open, so onResume reloads the profile when the user
 * comes back. Chat-up, follow, blacklist and gift actions post to the server and update the shared
 * fields fav, chatUp and user.
 */
package com.solrorel.vshow.modules.user

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.view.LayoutInflater
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.AvatarList
import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.model.User
import com.solrorel.vshow.model.UserTagList
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.modules.chat.model.TextAndGiftMessage
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.modules.dynamic.AddMomentReViewActivity
import com.solrorel.vshow.modules.party.AddPartyActivity
import com.solrorel.vshow.modules.party.UserDateListActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.net.location.LocationManager
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.BugFixedViewPager
import com.solrorel.vshow.widgets.CircularWaveView
import com.solrorel.vshow.widgets.GradientTranslateAnimationView
import com.solrorel.vshow.widgets.InputDialog
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.PurpleTagSelectedAdapter
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.floatactionmenu.FloatingActionMenu
import com.solrorel.vshow.widgets.floatactionmenu.SubActionButton
import org.json.JSONObject

class HomePageActivity : RootActivity() {
    /**
     * Id of the profile shown, read from the launch intent in onCreate and sent with every
     * request; comparing it with PreferencesManager.uid is how the page tells the owner's view
     * from a visitor's.
     */
    var uid = 0
    /**
     * Set just before opening a screen that can change this profile; onResume reloads the profile
     * whenever it is true.
     */
    var needRefresh = false
    @JvmField
    var fav = 0
    /**
     * Set to 1 by sendText after a successful chat-up when the viewer's gender is 2, at the same
     * time the chat-up button is hidden.
     */
    var chatUp = 1
    /**
     * Last loaded profile. Handlers such as the chat button, more() and editMark dereference it
     * with !!, so they expect the profile to have loaded before the user taps them.
     */
    var user: User? = null
    /**
     * Built only by showActionButton, which runs only on the owner's profile; the full-screen
     * background click closes it with !!.
     */
    var floatMenu: FloatingActionMenu? = null
    /**
     * Sent to AlbumActivity as the "photoPrivate" extra; both add-photo callbacks reset it to 0.
     */
    var photoPrivate = 0
    /**
     * Index of the indicator dot that is checked now; onPageSelected unchecks this index before it
     * checks the new one.
     */
    private var avatarPosition = 0
    private lateinit var selectedAdapter: PurpleTagSelectedAdapter
    /**
     * Tag names from the latest tag_list response, cleared and refilled on each load so a reload
     * does not append duplicates.
     */
    private var selectedTagArr = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes any open HomePageOldActivity instances, so only one profile screen stays in the
        // back stack.
        val activitys = ActivityList.findActivity(HomePageOldActivity::class.java.name)
        activitys?.forEach {
            if (it != this)
                it.finish()
        }
        // Must be read before initView, because initView branches on uid; a missing extra gives 0.
        uid = intent.getIntExtra("uid", 0)
        setContentView(R.layout.activity_home_page_new)
        initCoordinatorLayout()
        initView()
        // Location is fetched only when the permission has already been granted; this screen never
        // prompts for it.
        if (PermissionUtil.hasPermissions(
                *ActivityPermissionRequest.LOCATION
            )
        ) {
            LocationManager.getLocation(HomePageCreateCallback)
        }
        // The three requests run independently, so their results can arrive in any order.
        getAvatar()
        getUserTag()
        getDataFromServer(true)
        // This view list must match the one in onDestroy so that every press effect added here is
        // removed again.
        PressEffectUtil.addPressEffect(
            findViewById(R.id.backButton),
            findViewById(R.id.moreButton),
            findViewById(R.id.copyUserIdButton),
            findViewById(R.id.followButton),
            findViewById(R.id.chatUpButton),
            findViewById(R.id.chatButton),
            findViewById(R.id.videoCallButton),
            findViewById(R.id.datingLayout)
        )
    }

    override fun onResume() {
        super.onResume()
        if (needRefresh) {
            // Called without initData, so a reload is marked as not the first load.
            getDataFromServer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the addPressEffect list in onCreate.
        PressEffectUtil.removePressEffect(
            findViewById(R.id.backButton),
            findViewById(R.id.moreButton),
            findViewById(R.id.copyUserIdButton),
            findViewById(R.id.followButton),
            findViewById(R.id.chatUpButton),
            findViewById(R.id.chatButton),
            findViewById(R.id.videoCallButton),
            findViewById(R.id.datingLayout)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // Code 10 is the one addPhoto passes to forResult. The selected media go to a single
            // UploadTask2, and PhotoUploadCallback handles the upload result behind the loading
            // popup; an empty selection does nothing.
            10 -> {
                val mediaList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                if (mediaList.isNotEmpty()) {
                    PopLoading.show(this)
                    UploadTaskManager.getInstance()
                        .addTask(UploadTask2(mediaList), PhotoUploadCallback(this))
                }
            }
            // Code 22 reloads both the profile fields and the avatar pager.
            22 -> {
                getDataFromServer()
                getAvatar()
            }
            // Code 42 reloads only the tags.
            42 -> {
                getUserTag()
            }
            else -> {
            }
        }
    }

    /**
     * 从服务器获取用户数据
     */
    fun getDataFromServer(initData: Boolean = false) {
        // Asks only for the listed fields, with photo_limit 10. The response is parsed into User
        // and passed with initData to UserInfoCallback; onCreate passes true, and later reloads
        // use the default false.
        post(this, "user/info")
            .addParam(
                "infos", Apis.getApiUserInfo(
                    "uid",
                    "is_black",
                    "nickname",
                    "age",
                    "gender",
                    "avatar",
                    "sign",
                    "country",
                    "detail_data",
                    "is_fav",
                    "state",
                    "photo_count",
                    "dynamic_count",
                    "dynamic_join_count",
                    "is_dating",
                    "is_first_chat",
                    "origin_nickname",
                    "fav_count",
                    "follow_count",
                    "distance_text",
                    "photo_list",
                    "is_online",
                    "dynamic_photo_list",
                    "date_publish_count",
                    "date_join_count",
                    "date_image_list",
                    "user_setting"
                )
            )
            .addParam("type", "homepage")
            .addParam("photo_limit", 10)
            .addParam("uid", uid)
            .start(User::class.java, UserInfoCallback(this, initData))
    }

    private fun getAvatar() {
        // Separate request for avatar_list only, so the avatar pager can be refreshed without
        // reloading the whole profile.
        post(this, "user/info")
            .addParam(
                "infos", Apis.getApiUserInfo(
                    "avatar_list"
                )
            )
            .addParam("uid", uid)
            .start(AvatarList::class.java, HomePageAvatarListCallback(this))
    }

    private fun getUserTag() {
        // Requests only tag_list and handles the result inline, filling the tag row.
        post(this, "user/info")
            .addParam(
                "infos", Apis.getApiUserInfo(
                    "tag_list"
                )
            )
            .addParam("uid", uid)
            .start(UserTagList::class.java) {
                // On an error the tag row is left as it was.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // The row is hidden only for a visitor looking at an empty list. The owner
                    // always sees it, even with 0 tags, so the add-tag click stays reachable; in
                    // that case the adapter gets an empty list.
                    if (it.tag_list.size == 0 && uid != PreferencesManager.uid) {
                        findViewById<TextView>(R.id.userTagCount).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.userTagCount).visibility = View.VISIBLE
                        selectedTagArr.clear()
                        for (i in 0 until it.tag_list.size) {
                            selectedTagArr.add(it.tag_list[i].name)
                        }
                        selectedAdapter.setData(selectedTagArr)
                        // The layout manager is rebuilt from the new tag names with factor 1.2f
                        // each time, so the span layout follows the current tag lengths.
                        findViewById<RecyclerView>(R.id.userTagList).layoutManager =
                            OtherUtil.calcSpanSize(this, selectedTagArr, 1.2f)
                    }
                }
            }
    }

    fun setFav(isFav: Int) {
        fav = isFav
        // The follow button shows only while the viewer does not follow; any nonzero fav hides it.
        findViewById<TextView>(R.id.followButton).visibility =
            if (fav == 0) View.VISIBLE else View.GONE
    }

    /**
     * 设置图片列表
     */
    fun setImageList(
        isAlbum: Boolean,
        imageListLayout: LinearLayout,
        photoList: ArrayList<User.Photo>,
        picturePermission: String?,
        gender: Int
    ) {
        // Fills a single row of square tiles. For a 1080px screen at density 3: itemWidth 237,
        // specSize 1080−96=984, spanCount 984/237=4, margin 12, width (984−36)/4=237.
        imageListLayout.removeAllViews()
        val itemWidth = ScreenUtil.dp2px(79)
        val specSize = ScreenUtil.screenWidth - ScreenUtil.dp2px(32)
        val spanCount = specSize / itemWidth
        val margin = ScreenUtil.dp2px(4)
        val width = (specSize - margin * (spanCount - 1)) / spanCount
        var index = 0
        photoList.forEach { photo ->
            val view = LayoutInflater.from(this).inflate(
                R.layout.item_album, null, false
            )
            val albumImageView = view.findViewById<RoundImageView>(R.id.albumImageView)
            val selectedView: ImageView = view.findViewById(R.id.maskHintView)
            val tagFlag: ImageView = view.findViewById(R.id.videoFlag)
            val tv = view.findViewById<TextView>(R.id.textView)
            // The "under review" label appears only when public_at is the string "0".
            tv.visibility = if (photo.public_at == "0") View.VISIBLE else View.GONE
            tv.text = getString(R.string.under_review)
            val viewLayoutParams = LinearLayout.LayoutParams(width, width)
            // This 4dp end margin is the same as the margin in the width formula, so spanCount
            // tiles and their gaps fill specSize.
            viewLayoutParams.marginEnd = ScreenUtil.dp2px(4)
            view.setPadding(0, 0, 0, 0)
            view.layoutParams = viewLayoutParams
            val viewParams = tv.layoutParams
            viewParams.width = width
            viewParams.height = ScreenUtil.dp2px(14)
            tv.layoutParams = viewParams
            //图片视图参数
            val imageViewParams = ConstraintLayout.LayoutParams(width, width)
            albumImageView.layoutParams = imageViewParams
            albumImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            albumImageView.setCornerRadius(ScreenUtil.dp2px(4))
            // The video marker appears only for photos whose type is "video".
            tagFlag.visibility = if (photo.type == "video") View.VISIBLE else View.GONE
            //对方隐私相册处理
            if (isAlbum && uid != PreferencesManager.uid) {
                //图片权限为已授权,不显示加锁icon
                if (gender == 2) {
                    // Applies only to another user's album when gender is 2. A picturePermission
                    // of "1" shows the clear image; any other value, including null, shows the
                    // lock and the processed image. Every other case loads the clear image with no
                    // lock.
                    if (picturePermission == "1") {
                        selectedView.visibility = View.GONE
                        //显示清晰原图
                        displayImg(photo, albumImageView, width)
                    } else {
                        selectedView.visibility = View.VISIBLE
                        //显示模糊图片
                        displayImgWithMask(photo, albumImageView, width)
                    }
                } else {
                    selectedView.visibility = View.GONE
                    displayImg(photo, albumImageView, width)
                }
            } else {
                selectedView.visibility = View.GONE
                displayImg(photo, albumImageView, width)
            }
            imageListLayout.addView(view)
            // This return leaves setImageList itself, not just the lambda, so at most spanCount
            // tiles are added and the rest of photoList is skipped.
            if (index >= spanCount - 1) {
                return
            }
            index++
        }
    }

    private fun displayImg(photo: User.Photo, albumImageView: RoundImageView, width: Int) {
        // Loads the photo at the tile's square pixel size.
        ImageLoader.displayImage(
            this,
            photo.filename,
            albumImageView,
            width,
            width
        )
    }

    private fun displayImgWithMask(
        photo: User.Photo,
        albumImageView: RoundImageView,
        width: Int
    ) {
        // Uses the ImageLoader overload that takes a boolean and a processing string, which is
        // what the caller labels the blurred version.
        ImageLoader.displayImage(
            this,
            photo.filename,
            albumImageView,
            false,
            width,
            width,
            "sharpen,160/bright,16/contrast,16/blur,r_50,s_24"
        )
    }

    private fun setDateImageList(
        imageListLayout: LinearLayout,
        photoList: ArrayList<String>
    ) {
        // Same tile layout as setImageList, but built from plain URL strings, with no review
        // label, video marker or lock; it also stops after spanCount tiles.
        imageListLayout.removeAllViews()
        val itemWidth = ScreenUtil.dp2px(79)
        val specSize = ScreenUtil.screenWidth - ScreenUtil.dp2px(32)
        val spanCount = specSize / itemWidth
        val margin = ScreenUtil.dp2px(4)
        val width = (specSize - margin * (spanCount - 1)) / spanCount
        var index = 0
        photoList.forEach { url ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_album, null, false)
            val albumImageView = view.findViewById<RoundImageView>(R.id.albumImageView)
            val selectedView: ImageView = view.findViewById(R.id.maskHintView)
            val tagFlag: ImageView = view.findViewById(R.id.videoFlag)
            val tv = view.findViewById<TextView>(R.id.textView)
            tv.visibility = View.GONE
            tv.text = getString(R.string.under_review)
            val viewLayoutParams = LinearLayout.LayoutParams(width, width)
            viewLayoutParams.marginEnd = ScreenUtil.dp2px(4)
            view.setPadding(0, 0, 0, 0)
            view.layoutParams = viewLayoutParams
            val viewParams = tv.layoutParams
            viewParams.width = width
            viewParams.height = ScreenUtil.dp2px(14)
            tv.layoutParams = viewParams
            //图片视图参数
            val imageViewParams = ConstraintLayout.LayoutParams(width, width)
            albumImageView.layoutParams = imageViewParams
            albumImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            albumImageView.setCornerRadius(ScreenUtil.dp2px(4))
            tagFlag.visibility = View.GONE
            selectedView.visibility = View.GONE
            // The URL is trimmed before loading, so whitespace around list entries is removed.
            ImageLoader.displayImage(
                this,
                url.trim(),
                albumImageView,
                width,
                width
            )
            imageListLayout.addView(view)
            if (index >= spanCount - 1) {
                return
            }
            index++
        }
    }

    private fun initCoordinatorLayout() {
        // Starts at −1, so the first offset callback always differs from it and applies the
        // initial colours and margins.
        var range = -1f
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).minimumHeight =
            ScreenUtil.statusBarHeight + ScreenUtil.dp2px(40)
        val screenWidth = resources.displayMetrics.widthPixels
        // Example: screen 1080, 10dp=30, status bar 72 gives startRange 1110, stopRange 1038 and
        // rangeOffset ≈0.935; the info block finishes its move at that collapse fraction.
        val startRange = (screenWidth + ScreenUtil.dp2px(10)).toFloat()
        val stopRange = (screenWidth + ScreenUtil.dp2px(10) - ScreenUtil.statusBarHeight).toFloat()
        val rangeOffset = stopRange / startRange
        //给ViewPager设置高度，使成为正方形
        findViewById<BugFixedViewPager>(R.id.viewPager).layoutParams.height = screenWidth
        //顶部透明的蒙板色
        findViewById<View>(R.id.avatarTopMask).layoutParams.height = screenWidth / 3
        //底部图片渐变蒙板色
        findViewById<GradientTranslateAnimationView>(R.id.avatarBottomMask).layoutParams.height =
            screenWidth / 3

        // While the header collapses, the start margin grows from 16dp to 48dp and the top margin
        // moves from just below the square pager up to the status bar height.
        val minMarginStart = ScreenUtil.dp2px(16)
        val maxMarginStart = ScreenUtil.dp2px(48)
        val minMarginTop = ScreenUtil.statusBarHeight
        val maxMarginTop = screenWidth + ScreenUtil.dp2px(10)
        (findViewById<ConstraintLayout>(R.id.userBaseInfoLayout).layoutParams as FrameLayout.LayoutParams).marginStart =
            minMarginStart
        (findViewById<ConstraintLayout>(R.id.userBaseInfoLayout).layoutParams as FrameLayout.LayoutParams).topMargin =
            maxMarginTop
        // The top padding of status bar height keeps the action bar content below the status bar.
        findViewById<ConstraintLayout>(R.id.actionBarLayout).setPadding(
            0,
            ScreenUtil.statusBarHeight,
            0,
            0
        )
        val evaluator = ArgbEvaluator()

        // Work runs only when the collapse fraction changes: 0 means fully expanded and 1 means
        // fully collapsed.
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val nowRange = Math.abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)
            if (nowRange != range) {
                range = nowRange
                // ArgbEvaluator interpolates alpha too, so the bar fades from transparent to
                // opaque 0x121212; at 0.5 it is about half opaque.
                findViewById<ConstraintLayout>(R.id.actionBarLayout).setBackgroundColor(
                    evaluator.evaluate(
                        range, 0x121212, 0xFF121212.toInt()
                    ) as Int
                )
                // The nickname keeps half alpha the whole time and shifts from white to light
                // grey.
                findViewById<TextView>(R.id.nicknameView).setTextColor(
                    evaluator.evaluate(
                        range, 0x80FFFFFF.toInt(), 0x80DDDDDD.toInt()
                    ) as Int
                )
                findViewById<TextView>(R.id.showNameView).setTextColor(
                    evaluator.evaluate(
                        range, 0xFFFFFFFF.toInt(), 0xFFDDDDDD.toInt()
                    ) as Int
                )
                updateUserBaseInfoLayoutParams(
                    range,
                    rangeOffset,
                    minMarginStart,
                    maxMarginStart,
                    minMarginTop,
                    maxMarginTop
                )
            }
        })
    }

    private fun updateUserBaseInfoLayoutParams(
        range: Float,
        rangeOffset: Float,
        minMarginStart: Int,
        maxMarginStart: Int,
        minMarginTop: Int,
        maxMarginTop: Int
    ) {
        // Dividing by rangeOffset makes the move finish before full collapse; any result above 1
        // is clamped to 1.
        var currentValue = range / rangeOffset
        if (currentValue > 1f) {
            currentValue = 1f
        }

        // The online label and follow button fade out as the header collapses.
        findViewById<TextView>(R.id.onlineView).alpha = 1 - currentValue
        findViewById<TextView>(R.id.followButton).alpha = 1 - currentValue

        val userBaseInfoLayoutParams =
            findViewById<ConstraintLayout>(R.id.userBaseInfoLayout).layoutParams as FrameLayout.LayoutParams
        // Example at density 3 with range 0.5 and rangeOffset 0.935: currentValue 0.535,
        // marginStart 48+(96·0.535)=99, topMargin 72+(1038·0.465)=554.
        userBaseInfoLayoutParams.marginStart =
            minMarginStart + ((maxMarginStart - minMarginStart) * currentValue).toInt()
        userBaseInfoLayoutParams.topMargin =
            minMarginTop + ((maxMarginTop - minMarginTop) * (1 - currentValue)).toInt()
        // Assigning layoutParams again makes the view request a layout, so the changed margins
        // take effect.
        findViewById<ConstraintLayout>(R.id.userBaseInfoLayout).layoutParams =
            userBaseInfoLayoutParams
    }

    private fun initView() {
        findViewById<TextView>(R.id.userIdView).typeface =
            FontsUtil.centuryGothicRegular

        selectedAdapter = PurpleTagSelectedAdapter()
        findViewById<RecyclerView>(R.id.userTagList).adapter = selectedAdapter
        // Owner's view: the more button shows the edit icon, the wave animation and floating
        // action button appear, and the tag row opens the add-tag flow.
        if (uid == PreferencesManager.uid) {
            findViewById<ImageView>(R.id.moreButton).setImageResource(R.drawable.bj_icon)
            findViewById<CircularWaveView>(R.id.waveView).visibility = View.VISIBLE
            findViewById<CircularWaveView>(R.id.waveView).setWaveColor(0xFF7563E9.toInt())
            findViewById<CircularWaveView>(R.id.waveView).setDuration(500)
            findViewById<CircularWaveView>(R.id.waveView).startAnimation()
            findViewById<ImageView>(R.id.actionButton).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.actionButton).backgroundTintList =
                ColorTintUtil.getColorAccentTint()
            showActionButton()
            findViewById<ConstraintLayout>(R.id.userTagLayout).onClick(HomePageAddTagClick(this))
        } else {
            // Visitor's view: no wave and no action button, and the tag row loses its arrow and
            // stops responding to clicks.
            findViewById<ImageView>(R.id.moreButton).setImageResource(R.drawable.my_back_more)
            findViewById<CircularWaveView>(R.id.waveView).visibility = View.GONE
            findViewById<ImageView>(R.id.actionButton).visibility = View.GONE
            //右边箭头隐藏
            findViewById<TextView>(R.id.userTagCount).setCompoundDrawables(null, null, null, null)
            //不可点击
            findViewById<ConstraintLayout>(R.id.userTagLayout).isClickable = false
        }
        // Expects avatarIndicator to have one child per pager page, because getChildAt results are
        // used directly.
        findViewById<BugFixedViewPager>(R.id.viewPager).addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                findViewById<LinearLayout>(R.id.avatarIndicator).getChildAt(avatarPosition)
                    .setBackgroundResource(R.drawable.icon_dot_unchecked)
                findViewById<LinearLayout>(R.id.avatarIndicator).getChildAt(position)
                    .setBackgroundResource(R.drawable.icon_dot_checked)
                avatarPosition = position
            }
        })

        // Each title gets a full-width colon after the localized label.
        findViewById<TextView>(R.id.userHeightTitle).text = "${getString(R.string.height)}："
        findViewById<TextView>(R.id.userWeightTitle).text = "${getString(R.string.weight)}："
        findViewById<TextView>(R.id.userCityTitle).text = "${getString(R.string.reside_city)}："
        findViewById<TextView>(R.id.userSignTitle).text = "${getString(R.string.personal_sign)}："

        findViewById<TextView>(R.id.userExpectTitle).text = "${getString(R.string.expect_it)}："
        findViewById<TextView>(R.id.userEmotionTitle).text =
            "${getString(R.string.emotional_attitude)}："

        findViewById<ImageView>(R.id.backButton).onClick {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.moreButton).onClick(MoreButtonCallback(this))
        findViewById<TextView>(R.id.followButton).onClick(FollowButtonCallback(this))
        findViewById<TextView>(R.id.chatButton).onClick(ChatButtonCallback(this))
        findViewById<TextView>(R.id.chatUpButton).onClick(ChatUpButtonCallback(this))
        // The video call button and the dating layout start the same call to uid.
        findViewById<ConstraintLayout>(R.id.videoCallButton).onClick {
            AVChatManager.call(this, uid)
        }
        findViewById<LinearLayout>(R.id.datingLayout).onClick {
            AVChatManager.call(this, uid)
        }
        findViewById<ImageView>(R.id.copyUserIdButton).onClick {
            OtherUtil.copyToClipboard(this, "$uid")
            ToastUtils.showToast(R.string.copy_success)
        }
        // The owner's return triggers a reload; visitors see the album without one.
        findViewById<ConstraintLayout>(R.id.userAlbumLayout).onClick {
            if (uid == PreferencesManager.uid) {
                needRefresh = true
            }
            startActivity(Intent(this, AlbumActivity::class.java).putExtra("uid", uid).putExtra("photoPrivate",photoPrivate).putExtra("gender",user?.gender))
        }
        // The owner goes to their own dynamics with the current counts; a visitor gets this user's
        // public list.
        findViewById<ConstraintLayout>(R.id.userDynamicLayout).onClick {
            if (uid == PreferencesManager.uid) {
                needRefresh = true
                startActivity(Intent(this, MyDynamicActivity::class.java)
                    .putExtra("dynamicCount", user?.dynamicCount ?: 0)
                    .putExtra("dynamicJoinCount", user?.dynamicJoinCount ?: 0))
            } else {
                //查看他人动态列表
                startActivity(
                    Intent(
                        this,
                        UserDynamicActivity::class.java
                    ).putExtra("uid", uid)
                )
            }
        }
        findViewById<ConstraintLayout>(R.id.userDateLayout).onClick {
            startActivity(
                Intent(
                    this,
                    UserDateListActivity::class.java
                ).putExtra("uid", uid)
            )
        }
        // Links inside the empty-state layouts; they do the same as the matching floating menu
        // items.
        findViewById<TextView>(R.id.userAddDynamic).onClick(AddDynamicCallback(this))
        findViewById<TextView>(R.id.userAddAlbum).onClick(AddAlbumCallback(this))
        findViewById<TextView>(R.id.userAddDate).onClick(AddDateCallback(this))

        // The dimmed background is visible only while the menu is open, so tapping it closes the
        // menu with animation.
        findViewById<View>(R.id.actionButtonFullBg).onClick {
            floatMenu!!.close(true)
        }
    }

    /**
     * On the owner's profile the more button starts adding photos; for a visitor it opens the
     * action sheet.
     */
    private class MoreButtonCallback(private val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            if (activity.uid != PreferencesManager.uid) {
                activity.more()
            } else {
                activity.addPhoto()
            }
        }
    }

    /**
     * On success it sets fav to 1 and hides the button; a failure shows nothing.
     */
    private class FollowButtonCallback(private val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            post(activity, "user-fav/create")
                .addParam("uid", activity.uid)
                .start {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        activity.fav = 1
                        activity.findViewById<TextView>(R.id.followButton).visibility = View.GONE
                        ToastUtils.showToast(R.string.follow_success)
                    }
                }
        }
    }

    /**
     * Direct chat needs profile gender 2 and either image setting 2 or a countryName containing
     * "中国". A null countryName also passes, since null != false. Otherwise a chat-up sheet opens,
     * and only followers also see its text entries.
     */
    private class ChatButtonCallback(private val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            if (activity.user!!.gender == 2 && (activity.user!!.selfSettings?.image == 2 || activity.user?.countryName?.contains("中国") != false)) {
                ChatActivity.to(activity, activity.uid, activity.user!!.avatar, activity.user!!.nickname)
            } else {
                if (activity.fav == 1) {
                    post(activity, "chat-up-list")
                        .addParam("uid", activity.uid)
                        .start(ChatUpList::class.java) {
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                BSheetDialog.Builder(activity).addText(it.content).addChatUpGift(it)
                                    .setOnItemClickListener(SendBubbleCallback(activity, it))
                                    .build().show()
                            }
                        }
                } else {
                    post(activity, "chat-up-list")
                        .addParam("uid", activity.uid)
                        .start(ChatUpList::class.java) {
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                BSheetDialog.Builder(activity).addChatUpGift(it)
                                    .setOnItemClickListener(SendBubbleCallback(activity, it))
                                    .build().show()
                            }
                        }
                }
            }
        }
    }

    /**
     * Always shows the text and gift options. If the request fails, the whole profile page is
     * closed.
     */
    private class ChatUpButtonCallback(private val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            post(activity, "chat-up-list")
                .addParam("uid", activity.uid)
                .start(ChatUpList::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        BSheetDialog.Builder(activity).addText(it.content).addChatUpGift(it)
                            .setOnItemClickListener(
                                SendBubbleCallback(
                                    activity, it
                                )
                            )
                            .build().show()
                    } else {
                        activity.finishAfterTransition()
                    }
                }
        }
    }

    /**
     * Hides the empty-album placeholder, resets photoPrivate and flags a reload before it opens
     * the information editor.
     */
    private class AddAlbumCallback(private val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            activity.findViewById<ConstraintLayout>(R.id.userNoAlbumLayout).visibility = View.GONE
            activity.photoPrivate = 0
            activity.needRefresh = true
            activity.startActivity(
                Intent(activity, EditInformationActivity::class.java)
            )
        }
    }

    /**
     * Flags a reload so a newly added date shows up on return.
     */
    private class AddDateCallback(val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            activity.needRefresh = true
            activity.startActivity(Intent(activity, AddPartyActivity::class.java))
        }
    }

    /**
     * Hides the empty placeholder and rebinds the dynamics row to the owner's own list before it
     * opens the composer.
     */
    private class AddDynamicCallback(private val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            activity.findViewById<ConstraintLayout>(R.id.userNoDynamicLayout).visibility = View.GONE
            activity.findViewById<ConstraintLayout>(R.id.userDynamicLayout).onClick {
                activity.needRefresh = true
                activity.startActivity(
                    Intent(activity, MyDynamicActivity::class.java)
                        .putExtra("dynamicCount", activity.user?.dynamicCount ?: 0)
                        .putExtra("dynamicJoinCount", activity.user?.dynamicJoinCount ?: 0)
                )
            }
            activity.startActivity(Intent(activity, AddMomentReViewActivity::class.java))
        }
    }

    /**
     * Gets the sub-buttons and their labels in pairs. Opening hides the main button and shows the
     * dim background; closing reverses this.
     */
    private class ActionMenuStateCallback(
        private val activity: HomePageActivity,
        private val dynamicView: View,
        private val dynamicTv: TextView,
        private val photoView: View,
        private val photoTv: TextView,
        private val dateView: View,
        private val dateTv: TextView
    ) : FloatingActionMenu.MenuStateChangeListener {
        /**
         * Labels stay hidden while the buttons grow, and each label appears only when its button's
         * grow animation ends.
         */
        override fun onMenuOpened(menu: FloatingActionMenu) {
            dynamicTv.visibility = View.INVISIBLE
            dateTv.visibility = View.INVISIBLE
            photoTv.visibility = View.INVISIBLE
            activity.findViewById<View>(R.id.actionButtonFullBg).visibility = View.VISIBLE
            activity.findViewById<ImageView>(R.id.actionButton).animate().scaleX(0F).scaleY(0F)
                .setDuration(0).start()
            // The zero-duration pass snaps the scale to 0, and its start action then launches the
            // overshoot grow to full size.
            dynamicView.animate().scaleX(0f).scaleY(0f).setDuration(0).withStartAction {
                dynamicView.animate().scaleX(1f).scaleY(1f).setInterpolator(
                    OvershootInterpolator()
                ).withEndAction {
                    dynamicTv.visibility = View.VISIBLE
                }.start()
            }
            photoView.animate().scaleX(0f).scaleY(0f).setDuration(0).withStartAction {
                photoView.animate().scaleX(1f).scaleY(1f).setInterpolator(
                    OvershootInterpolator()
                ).withEndAction {
                    photoTv.visibility = View.VISIBLE
                }.start()

            }
            dateView.animate().scaleX(0f).scaleY(0f).setDuration(0).withStartAction {
                dateView.animate().scaleX(1f).scaleY(1f).setInterpolator(
                    OvershootInterpolator()
                ).withEndAction {
                    dateTv.visibility = View.VISIBLE
                }.start()
            }
        }

        override fun onMenuClosed(menu: FloatingActionMenu) {
            activity.findViewById<View>(R.id.actionButtonFullBg).visibility = View.GONE
            // The main button scales back in over 300ms while the sub-buttons shrink.
            activity.findViewById<ImageView>(R.id.actionButton).animate().scaleX(1F).scaleY(1F)
                .setDuration(300).start()

            dynamicView.animate().scaleX(1f).scaleY(1f).setDuration(0).withStartAction {
                dynamicView.animate().scaleX(0f).scaleY(0f).setInterpolator(
                    OvershootInterpolator()
                ).withStartAction {
                    // Each label hides as its shrink starts, so no label floats without its
                    // button.
                    dynamicTv.visibility = View.INVISIBLE
                }.start()
            }
            photoView.animate().scaleX(1f).scaleY(1f).setDuration(0).withStartAction {
                photoView.animate().scaleX(0f).scaleY(0f).setInterpolator(
                    OvershootInterpolator()
                ).withStartAction {
                    photoTv.visibility = View.INVISIBLE
                }.start()

            }
            dateView.animate().scaleX(1f).scaleY(1f).setDuration(0).withStartAction {
                dateView.animate().scaleX(0f).scaleY(0f).setInterpolator(
                    OvershootInterpolator()
                ).withStartAction {
                    dateTv.visibility = View.INVISIBLE
                }.start()
            }
        }
    }

    /**
     * Same as AddDynamicCallback, but it also flags a reload.
     */
    private class ActionButton1Callback(private val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            activity.findViewById<ConstraintLayout>(R.id.userNoDynamicLayout).visibility =
                View.GONE
            activity.findViewById<ConstraintLayout>(R.id.userDynamicLayout).onClick {
                activity.needRefresh = true
                activity.startActivity(
                    Intent(activity, MyDynamicActivity::class.java)
                        .putExtra("dynamicCount", activity.user?.dynamicCount ?: 0)
                        .putExtra("dynamicJoinCount", activity.user?.dynamicJoinCount ?: 0)
                )
            }
            activity.needRefresh = true
            activity.startActivity(Intent(activity, AddMomentReViewActivity::class.java))
        }
    }

    /**
     * Same steps as AddAlbumCallback, used from the floating menu.
     */
    private class ActionButton2Callback(private val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            activity.findViewById<ConstraintLayout>(R.id.userNoAlbumLayout).visibility = View.GONE
            activity.photoPrivate = 0
            activity.needRefresh = true
            activity.startActivity(
                Intent(activity, EditInformationActivity::class.java)
            )
        }
    }

    /**
     * Same as AddDateCallback, used from the floating menu.
     */
    private class ActionButton3Callback(val activity: HomePageActivity) : (View) -> Unit {
        override fun invoke(v: View) {
            activity.needRefresh = true
            activity.startActivity(Intent(activity, AddPartyActivity::class.java))
        }
    }

    fun sendText(chatUpData: ChatUpList.ChatUpText) {
        // A positive giftId sends a gift that carries the chat-up text; zero or below sends a
        // plain text message.
        if (chatUpData.giftId > 0) {
            val request =
                Requester.post("gift-log/create", "SEND_GIFT")
                    .addParam("gift_id", chatUpData.giftId).addParam("to_uid", uid)
                    .addParam("number", 1)
            // gift_text is added only when there is content, so an empty text sends a bare gift.
            if (chatUpData.content.isNotEmpty()) {
                request.addParam("gift_text", chatUpData.content)
            }
            request.start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    //成功
                    ToastUtils.showToast(R.string.chat_up_success)
                    // A successful response must include a "msg" object, because the !! throws
                    // otherwise.
                    val giftLog = JSONUtil.fromJSON(
                        JSONObject(it.value).optJSONObject("msg")!!,
                        GiftLog::class.java
                    )
                    giftLog.data.play = true
                    val sendTuple = TextAndGiftMessage(
                        uid, user!!.avatar,
                        user!!.nickname, giftLog
                    )
                    // Only a successful gift is stored locally; a failed gift adds nothing to the
                    // chat.
                    sendTuple.message!!.state = 1
                    ChatMessageManager.getInstance().addOrUpdate(sendTuple)
                    if (PreferencesManager.userGender == 2) {
                        chatUp = 1
                        findViewById<TextView>(R.id.chatUpButton).visibility = View.GONE
                    }
                }
            }
        } else {
            // The message object is built before the request so it can be stored whatever the
            // outcome.
            val messageTuple = TextMessage(
                uid, user!!.avatar,
                user!!.nickname, chatUpData.content
            )
            val request =
                post(this, "coin/text")
                    .addParam("to_uid", messageTuple.message!!.toUid)
                    .addParam("content", messageTuple.message!!.content)
            if (PreferencesManager.userGender == 2) {
                // chat_up_id is sent only when the viewer's own gender is 2.
                request.addParam("chat_up_id", chatUpData.id)
            }
            request.start(SendMessageModel::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    //成功
                    ToastUtils.showToast(R.string.chat_up_success)
                    messageTuple.message!!.state = 1
                    // Server time, message id and text id replace the local values, so the stored
                    // message matches the server's copy.
                    messageTuple.message!!.createTime = it.serverMsg.created_at_ms.toLong()
                    messageTuple.message!!.msgID = it.serverMsg.msg_id
                    messageTuple.message!!.chat_text_id = it.serverMsg.chat_text_id
                    if (PreferencesManager.userGender == 2) {
                        chatUp = 1
                        findViewById<TextView>(R.id.chatUpButton).visibility = View.GONE
                    }
                } else {
                    messageTuple.message!!.state = -1
                    // A failed message is marked −1 and stamped 500ms after the current time.
                    messageTuple.message!!.createTime = System.currentTimeMillis() + 500
                }
                // Stored for both outcomes, so a failed send still shows in the chat with state
                // −1.
                ChatMessageManager.getInstance().addOrUpdate(messageTuple)
            }
        }
    }

    private fun showActionButton() {
        val context = this@HomePageActivity
        ImageView(context).setImageResource(R.drawable.icon_personal_post)
        findViewById<ImageView>(R.id.actionButton).backgroundTintList =
            ColorTintUtil.getColorAccentTint()
        val animation = findViewById<ImageView>(R.id.actionButton).animate()
        // Cancels any running animation before the properties are reset, so the pop-in always
        // starts from scale 0.32 and alpha 0.
        animation.cancel()
        findViewById<ImageView>(R.id.actionButton).alpha = 0F
        findViewById<ImageView>(R.id.actionButton).scaleX = 0.32F
        findViewById<ImageView>(R.id.actionButton).scaleY = 0.32F
        // The main button pops in over 200ms, scaling from 0.32 to 1 and fading from 0 to 1.
        findViewById<ImageView>(R.id.actionButton).animate().scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(200).start()
        val dynamicImageView = ImageView(context).apply {
            setImageResource(R.drawable.fdt_icon)
        }
        val photoImageView = ImageView(context).apply {
            setImageResource(R.drawable.fzp_icon)
        }
        val datingImageView = ImageView(context).apply {
            setImageResource(R.drawable.fyh_icon)
        }

        val subActionButton1 = SubActionButton.Builder(context)
            .setContentView(dynamicImageView)
            .build()
        subActionButton1.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFF)
        val tv1 = TextView(context)
        tv1.setTextSize(COMPLEX_UNIT_DIP, 12f)
        tv1.setTextColor(Color.parseColor("#FFFFFF"))
        tv1.maxLines = 1
        // Each label is one line and uses marquee truncation when it is too long.
        tv1.ellipsize = TextUtils.TruncateAt.MARQUEE
        tv1.text = getString(R.string.dynamic)

        val subActionButton2 = SubActionButton.Builder(context)
            .setContentView(photoImageView)
            .build()

        subActionButton2.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFF)

        val tv2 = TextView(context)
        tv2.setTextSize(COMPLEX_UNIT_DIP, 12f)
        tv2.setTextColor(Color.parseColor("#FFFFFF"))
        tv2.maxLines = 1
        tv2.ellipsize = TextUtils.TruncateAt.MARQUEE
        tv2.text = getString(R.string.photo)

        val subActionButton3 = SubActionButton.Builder(context)
            .setContentView(datingImageView)
            .build()

        subActionButton3.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFF)

        val tv3 = TextView(context)
        tv3.setTextSize(COMPLEX_UNIT_DIP, 12f)
        tv3.setTextColor(Color.parseColor("#FFFFFF"))
        tv3.maxLines = 1
        tv3.ellipsize = TextUtils.TruncateAt.MARQUEE
        tv3.text = getString(R.string.date_list_title)


        // The abroad channel gets only the dynamic and photo buttons with the builder defaults;
        // otherwise all three are fanned from angle 190 at a radius of 140dp.
        floatMenu = if (ChannelLibrary.isAbroad()) {
            FloatingActionMenu.Builder(context)
                .addSubActionView(subActionButton1)
                .addSubActionView(subActionButton2)
                .attachTo(findViewById(R.id.actionButton))
                .build()
        } else {
            FloatingActionMenu.Builder(context)
                .addSubActionView(subActionButton1)
                .addSubActionView(subActionButton2)
                .addSubActionView(subActionButton3)
                .setStartAngle(190)
                .setRadius(ScreenUtil.dp2px(140))
                .attachTo(findViewById(R.id.actionButton))
                .build()
        }

        subActionButton1.onClick(ActionButton1Callback(this))
        subActionButton2.onClick(ActionButton2Callback(this))
        subActionButton3.onClick(ActionButton3Callback(this))

        // The buttons and labels are passed in matching pairs; the listener animates each label
        // with its own button.
        floatMenu!!.setStateChangeListener(
            ActionMenuStateCallback(
                this, subActionButton1, tv1, subActionButton2, tv2,
                subActionButton3, tv3
            )
        )
    }

    fun more() {
        val builder = BSheetDialog.Builder(this)
        // Unfollow is offered only when fav is 1. Items are ids 5, 4, 2 and 3, and the blacklist
        // label depends on user.isBlack.
        if (fav == 1) {
            builder.addItem(5, getString(R.string.cancle_follow))
        }
        builder.addItem(4, R.string.edit_mark)
            .addItem(2, if (user!!.isBlack == 0) R.string.pull_black else R.string.remove_blacklist)
            .addItem(3, R.string.report)
            .setOnItemClickListener(MoreItemClickListener(this))
            .build()
            .show()
    }

    fun addBlackList() {
        post(this, "user-blacklist/create")
            .addParam("uid", uid)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // After a successful blacklist the page closes instead of refreshing.
                    finishAfterTransition()
                }
            }
    }

    fun removeBlackList() {
        post(this, "user-blacklist/delete")
            .addParam("uid", uid)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // After removing the blacklist the profile is reloaded so its blocked state
                    // updates.
                    getDataFromServer()
                }
            }
    }

    fun addPhoto() {
        PermissionUtil.requestPermissions(
            R.string.select_photo_permission_denied_hint,
            ActivityPermissionRequest.SELECT_PHOTO
        ) {
            if (it) {
                // needRefresh is set only after the permission is granted.
                needRefresh = true
                // Multiple selection of up to 9 images. The camera is offered only while
                // AVChatStatusManager.isIdle, and the result returns under code 10.
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .isCamera(AVChatStatusManager.isIdle)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .theme(R.style.picture_default_style_vshow)
                    .isAndroidQTransform(false)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .maxSelectNum(9)
                    .isPreviewEggs(false)
                    .forResult(10)
            }
        }
    }

    fun editMark() {
        // The field starts with the current nickname and is limited to 16 characters;
        // HomePageEditMarkListener handles saving.
        InputDialog.Builder(this)
            .setTitle(R.string.mark_name)
            .setInputHint("")
            .setCancelable(true)
            .setText(user!!.nickname)
            .setMaxLength(16)
            .setPositiveButtonText(R.string.save)
            .setOnSelectedListener(HomePageEditMarkListener(this))
            .build()
            .show()
    }

    companion object {
        /**
         * Launches the profile for uid with no other extras.
         */
        fun to(context: Context, uid: Int) {
            context.startActivity(Intent(context, HomePageActivity::class.java).putExtra("uid", uid))
        }

        /**
         * Same launch, with an extra "position" int.
         */
        fun to(context: Context, uid: Int, position: Int) {
            context.startActivity(
                Intent(context, HomePageActivity::class.java)
                    .putExtra("uid", uid).putExtra("position", position)
            )
        }
    }
}
