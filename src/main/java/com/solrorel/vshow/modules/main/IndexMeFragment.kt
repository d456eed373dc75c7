/*
 * Builds the user's own profile tab: it wires taps to the other screens, shows profile data, album
 * thumbnails and tags, and uploads new album photos. initView only wires listeners and sets up the
 * views. Each onResume then sends three separate "user/info" requests, for the profile, the album
 * privacy setting and the tag list, and each response fills only its own views. The profile
 * response also sets the private count and guild fields that later taps read, so those taps use
 * zeros until the first successful response. Photos picked in the gallery go to uploadImages,
 * which uploads the files and then registers them with "photo/create".
 */
package com.solrorel.vshow.modules.main

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.AlbumList
import com.solrorel.vshow.model.AlbumUserSetting
import com.solrorel.vshow.model.User
import com.solrorel.vshow.model.UserTagList
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.guild.AnchorsGuildActivity
import com.solrorel.vshow.modules.guild.MyGuildActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.rechargeandwithdrawal.IntegralActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeActivity
import com.solrorel.vshow.modules.task.TaskActivity
import com.solrorel.vshow.modules.user.AddTagActivity
import com.solrorel.vshow.modules.user.AlbumActivity
import com.solrorel.vshow.modules.user.EditInformationActivity
import com.solrorel.vshow.modules.user.FansAndFavActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.MyDynamicActivity
import com.solrorel.vshow.modules.user.SettingsActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.modules.user.VIPActivity
import com.solrorel.vshow.modules.version.VersionManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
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
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.PurpleTagSelectedAdapter
import com.solrorel.vshow.widgets.RoundImageView

class IndexMeFragment : BaseFragment() {
    /**
     * Guild id from the last successful getUserInfo response; 0 until then, and the guild row
     * opens a different screen while it is 0.
     */
    private var unionId = 0
    /**
     * Set from the profile response and passed to the integral screen as the "is_chairman" extra.
     */
    var isChairman: Boolean = false
    /**
     * These four counters are filled only by getUserInfo and are added in pairs when the dynamic
     * screen is opened.
     */
    private var applyCount: Int = 0
    private var dateCount: Int = 0
    private var dynamicCount: Int = 0
    private var dynamicJoinCount: Int = 0
    private lateinit var selectedAdapter: PurpleTagSelectedAdapter
    /**
     * Reused list of tag names; getUserTag clears it before each refill.
     */
    private var selectedTagArr: ArrayList<String> = ArrayList()
    /**
     * Runs once per view creation. It registers the listeners and sets the first visibility from
     * stored preferences, which getUserInfo later overwrites with fresh server values.
     */
    override fun initView() {
        (requireView().findViewById<View>(R.id.topLine)
            .layoutParams as ConstraintLayout.LayoutParams).apply {
                // Pushes the top content below the status bar.
                topMargin = ScreenUtil.statusBarHeight
            }
        // These views share clickListener, which dispatches on the view id; the rows below use
        // their own onClick lambdas instead.
        requireView().findViewById<ImageView>(R.id.editButton).setOnClickListener(clickListener)
        requireView().findViewById<ConstraintLayout>(R.id.baseInfoLayout).setOnClickListener(clickListener)
        requireView().findViewById<RoundImageView>(R.id.meAvatar).setOnClickListener(clickListener)
        requireView().findViewById<ImageView>(R.id.meCopy).setOnClickListener(clickListener)
        requireView().findViewById<ConstraintLayout>(R.id.meWallet).setOnClickListener(clickListener)
        requireView().findViewById<TextView>(R.id.meIntegralLayout).setOnClickListener(clickListener)
        requireView().findViewById<TextView>(R.id.meRecharge).setOnClickListener(clickListener)
        requireView().findViewById<TextView>(R.id.meHelpCenter).setOnClickListener(clickListener)
        requireView().findViewById<TextView>(R.id.meSettings).setOnClickListener(clickListener)
        requireView().findViewById<TextView>(R.id.meTagEdit).setOnClickListener(clickListener)
        requireView().findViewById<LinearLayout>(R.id.meFavLayout).onClick {
            startActivity(Intent(context, FansAndFavActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.meFansLayout).onClick {
            // Same screen as the favourites row; "position" picks the fans view (1) or the
            // visitors view (2), and the favourites row sends none.
            startActivity(Intent(context, FansAndFavActivity::class.java).putExtra("position", 1))
        }
        requireView().findViewById<LinearLayout>(R.id.meVisitorLayout).onClick {
            startActivity(Intent(context, FansAndFavActivity::class.java).putExtra("position", 2))
        }
        requireView().findViewById<ConstraintLayout>(R.id.meVIPLayout).onClick {
            startActivity(Intent(context, VIPActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.meTaskLayout).onClick {
            startActivity(Intent(context, TaskActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.meDateLayout).onClick {
            // Sends summed counts, e.g. dynamicCount 3 + dateCount 2 gives "dynamicCount" 5, and
            // dynamicJoinCount 1 + applyCount 4 gives "dynamicJoinCount" 5.
            startActivity(
                Intent(context, MyDynamicActivity::class.java)
                    .putExtra("dynamicCount", dynamicCount + dateCount)
                    .putExtra("dynamicJoinCount", dynamicJoinCount + applyCount)
            )
        }
        requireView().findViewById<TextView>(R.id.meTradeLayout).onClick {
            // unionId is still 0 before getUserInfo has answered, so an early tap always opens
            // AnchorsGuildActivity.
            if (unionId == 0)
                startActivity(Intent(context, AnchorsGuildActivity::class.java))
            else
                startActivity(
                    Intent(context, MyGuildActivity::class.java).putExtra(
                        "unionId",
                        unionId.toString()
                    )
                )
        }

        //相册
        requireView().findViewById<ConstraintLayout>(R.id.meAlbum).onClick {
            startActivity(Intent(activity, AlbumActivity::class.java).putExtra("uid",PreferencesManager.uid))
        }
        //添加相片
        requireView().findViewById<TextView>(R.id.meUploadPhoto).onClick {
            addPhoto()
        }

        requireView().findViewById<ConstraintLayout>(R.id.settingsVersion).onClick {
            // Disables the row for 1000 ms, so a burst of taps starts at most one update check per
            // second.
            it.isEnabled = false
            it.postDelayed({
                it.isEnabled = true
            }, 1000)
            VersionManager.checkUpdate(true)
        }
        requireView().findViewById<ConstraintLayout>(R.id.meTaskLayout)
            .visibility = if (PreferencesManager.userGender == 2) VISIBLE else GONE
        requireView().findViewById<TextView>(R.id.meTradeLayout)
            .visibility = if (PreferencesManager.userGender == 2) VISIBLE else GONE
        requireView().findViewById<TextView>(R.id.settingsVersionCode).text = VersionManager.versionName
        requireView().findViewById<TextView>(R.id.meFavCount).setTypeface(FontsUtil.centuryGothicBold)
        requireView().findViewById<TextView>(R.id.meFansCount).setTypeface(FontsUtil.centuryGothicBold)
        requireView().findViewById<TextView>(R.id.meVisitorCount).setTypeface(FontsUtil.centuryGothicBold)

        // The same five views are passed to removePressEffect in onDestroyView.
        PressEffectUtil.addPressEffect(
            requireView().findViewById(R.id.editButton),
            requireView().findViewById(R.id.meAvatar),
            requireView().findViewById(R.id.meCopy),
            requireView().findViewById(R.id.meRecharge),
            requireView().findViewById(R.id.meUploadPhoto)
        )

        selectedAdapter = PurpleTagSelectedAdapter()
        // Only the adapter is set here; getUserTag sets the layout manager once tag data is known.
        requireView().findViewById<RecyclerView>(R.id.userTagList).apply {
            adapter = selectedAdapter
        }
    }

    override val layoutId: Int get() {
        return R.layout.fragment_index_me
    }

    override fun onResume() {
        super.onResume()
        // The three requests are independent and can finish in any order; they refresh on every
        // resume, including after returning from the screens opened here.
        getUserInfo()
        getPhotoPrivateStatus()
        getUserTag()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes press effects from exactly the views registered in initView.
        PressEffectUtil.removePressEffect(
            requireView().findViewById(R.id.editButton),
            requireView().findViewById(R.id.meAvatar),
            requireView().findViewById(R.id.meCopy),
            requireView().findViewById(R.id.meRecharge),
            requireView().findViewById(R.id.meUploadPhoto)
        )
    }

    /**
     * Fetches only "user_setting" and updates the album title. A failed request leaves the title
     * unchanged.
     */
    private fun getPhotoPrivateStatus() {
        post("user/info")
            .addParam("infos", Apis.getApiUserInfo("user_setting"))
            .start(AlbumUserSetting::class.java) { result ->
                if (result.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Only when gender is 2 does the title get a suffix: photo_private "1" appends
                    // the show_public string, and any other value appends show_private.
                    if (PreferencesManager.userGender==2){
                        requireView().findViewById<TextView>(R.id.meAlbumTitle).apply {
                            if("1" == result.data.photo_private){
                                text = "${resources.getString(R.string.album_title)}(${resources.getString(R.string.show_public)})"
                            }else{
                                text = "${resources.getString(R.string.album_title)}(${resources.getString(R.string.show_private)})"
                            }
                        }
                    }else{
                        requireView().findViewById<TextView>(R.id.meAlbumTitle).apply {
                            text = resources.getString(R.string.album_title)
                        }
                    }
                }
            }
    }

    /**
     * Uploads the given media, then registers the uploaded file names as album photos. A null or
     * empty list does nothing and shows no loading dialog. Once shown, the loading dialog is
     * dismissed on every exit: upload failure, an empty upload result, or any photo/create
     * response.
     */
    fun uploadImages(mImageList: ArrayList<LocalMedia>?) {
        if (!mImageList.isNullOrEmpty()){
            PopLoading.show(activity!!)
            UploadTaskManager.getInstance().addTask(
                    UploadTask2(mImageList),
                    object : IUploadCallback {
                        override fun onSuccess(code: Int, fileItems: ArrayList<UploadFile>?) {
                            // Both callbacks route their toast and dialog work through
                            // launchWithMainDispatcher.
                            launchWithMainDispatcher {
                                if (fileItems.isNullOrEmpty()) {
                                    ToastUtils.showToast(R.string.upload_failure)
                                    PopLoading.dismiss(activity!!)
                                    return@launchWithMainDispatcher
                                } else {
                                    // Joins names with a separator after each one, so files a.jpg
                                    // and b.jpg become "a.jpg|b.jpg|", trailing separator
                                    // included.
                                    val strBuilder = StringBuilder()

                                    for (fileItem in fileItems) {
                                        strBuilder
                                            .append(fileItem.file_name)
                                            .append("|")
                                    }
                                    //批量上传相册照片
                                    post("photo/create")
                                        .addParam("photos", strBuilder.toString())
                                        .addParam("created_in","photo_list")
                                        .start(AlbumList::class.java) { result ->
                                            if (result.requestErrorCode == ErrorCode.NO_ERROR) {
                                                // Refreshes the profile so the new photos show up in
                                                // the album strip; a failed create only dismisses
                                                // the dialog, with no toast.
                                                getUserInfo()
                                                ToastUtils.showToast(R.string.upload_success)
                                            }
                                            PopLoading.dismiss(activity!!)
                                        }
                                }
                            }
                        }

                        override fun onFailure(code: Int, errorCode: Int, retry: Int) {
                            launchWithMainDispatcher {
                                ToastUtils.showToast(R.string.upload_failure)
                                PopLoading.dismiss(activity!!)
                            }
                        }
                    }
            )
        }
    }

    /**
     *  再拉一次真实的用户信息
     */
    fun getUserInfo() = post("user/info")
        .addParam(
            "infos",
            Apis.getApiUserInfo(
                "gender",
                "nickname",
                "avatar",
                "birthday",
                "age",
                "uid",
                "country",
                "coins",
                "money",
                "union_id",
                "vip_data",
                "is_chairman",
                "photo_list",
                "fav_count",
                "follow_count",
                "date_publish_count",
                "date_apply_count",
                "visitor_count",
                "dynamic_count",
                "dynamic_join_count"
            )
        )
        .start(User::class.java) { result ->
            if (result.requestErrorCode == ErrorCode.NO_ERROR) {

                //更新用户信息
                PreferencesManager.editUserInfo()
                    .setUserAvatar(result.avatar)
                    .setUserNickname(result.nickname)
                    .setUserBirthday(result.birthday)
                    .setUserGender(result.gender)
                    .setUserAge(result.age)
                    .setUserCountry(result.country)
                    .setUserGuildId(result.union_id)
                    .apply()
                // Caches values that the tap handlers read later; stored preferences are updated
                // just above from the same response.
                unionId = result.union_id
                isChairman = result.isChairman
                dateCount = result.datePublishCount
                applyCount = result.dateApplyCount
                dynamicCount = result.dynamicCount
                dynamicJoinCount = result.dynamicJoinCount
                // Loads the avatar at 168x168 from the URL that FileUtil builds from the stored
                // avatar value.
                ImageLoader.displayImage(
                    this@IndexMeFragment,
                    FileUtil.getFileUrl(result.avatar),
                    requireView().findViewById(R.id.meAvatar),
                    168,
                    168
                )
                requireView().findViewById<TextView>(R.id.meNickname).text = result.nickname
                requireView().findViewById<GenderView>(R.id.meGender)
                    .setGenderAngAge(result.gender, result.age)
                // Converts the country field to a country code, then to a display name.
                requireView().findViewById<TextView>(R.id.meArea).text =
                    LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(result.country))
                requireView().findViewById<TextView>(R.id.meID).text = "ID:${result.uid}"
                requireView().findViewById<TextView>(R.id.meCoins)
                    .text = OtherUtil.format3Num(result.coins)
                requireView().findViewById<TextView>(R.id.meFavCount)
                    .text = result.favCount.toString()
                requireView().findViewById<TextView>(R.id.meFansCount)
                    .text = result.followCount.toString()
                requireView().findViewById<TextView>(R.id.meVisitorCount)
                    .text = result.visitorCount.toString()
                requireView().findViewById<LinearLayout>(R.id.meAlbumEmptyLayout).apply {
                    // Exactly one of the empty placeholder and the thumbnail strip is visible,
                    // chosen by whether photoList is null or empty.
                    visibility = if (result.photoList.isNullOrEmpty()) VISIBLE else GONE
                }
                requireView().findViewById<LinearLayout>(R.id.meAlbumListLayout).apply {
                    visibility = if (result.photoList.isNullOrEmpty()) GONE else VISIBLE
                }
                requireView().findViewById<TextView>(R.id.meAlbumEmptyTips).apply {
                    // Gender 2 selects album_tips_female; every other value selects
                    // album_tips_male.
                    text = getString(if (result.gender == 2) R.string.album_tips_female else R.string.album_tips_male)
                }
                requireView().findViewById<ConstraintLayout>(R.id.meTaskLayout).apply {
                    visibility = if (result.gender == 2) VISIBLE else GONE
                }
                requireView().findViewById<TextView>(R.id.meTradeLayout).apply {
                    visibility = if (result.gender == 2) VISIBLE else GONE
                }
                requireView().findViewById<TextView>(R.id.meRedPoint)
                    .visibility = if (result.gender==2&&PreferencesManager.isShowRedPoint) VISIBLE else GONE
                requireView().findViewById<TextView>(R.id.meVIPStatus).apply {
                    // The VIP name is shown only when the level string equals "0"; otherwise the
                    // text is cleared.
                    text = if (result.vip_data.level == "0") result.vip_data.name else ""
                }
                ImageLoader.displayImage(
                    this@IndexMeFragment,
                    result.vip_data.badge,
                    requireView().findViewById(R.id.meVIP)
                )
                //添加相册信息
                val albumList = requireView().findViewById<LinearLayout>(R.id.meAlbumListLayout)
                // Clearing first stops thumbnails from piling up, because this runs on every
                // resume and after each upload.
                albumList.removeAllViews()
                // Each thumbnail is a 50dp square. The available width is the screen width minus
                // 32dp.
                val photoWidth = ScreenUtil.dp2px(50)
                val photoHeight = ScreenUtil.dp2px(50)
                val totalWidth = ScreenUtil.screenWidth - ScreenUtil.dp2px(32)
                var lastWidth: Int
                for ((index, value) in result.photoList.withIndex()) {
                    // Inflated without a parent, so the item has no layout params until they are
                    // set below.
                    val parent = LayoutInflater.from(this@IndexMeFragment.context).inflate(R.layout.item_album, null, false)
                    val tvStatus = parent.findViewById<TextView>(R.id.itemAlbumStatus)
                    // The "under review" label shows only for photos whose public_at is "0".
                    tvStatus.visibility = if (value.public_at== "0") VISIBLE else GONE
                    tvStatus.text = getString(R.string.under_review)
                    //父布局
                    parent.layoutParams = LinearLayout.LayoutParams(photoWidth, photoHeight).apply {
                        marginEnd = ScreenUtil.dp2px(4)
                    }
                    parent.setPadding(0, 0, 0, 0)
                    //状态
                    tvStatus.layoutParams = (tvStatus.layoutParams as ViewGroup.LayoutParams).apply {
                        width = photoWidth
                        height = ScreenUtil.dp2px(14)
                    }
                    //图片
                    parent.findViewById<RoundImageView>(R.id.itemAlbumImg).layoutParams =
                        ConstraintLayout.LayoutParams(photoWidth, photoHeight)
                    //图片加载
                    parent.findViewById<RoundImageView>(R.id.itemAlbumImg).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setCornerRadius(ScreenUtil.dp2px(4))
                    }
                    // Loads the photo at the thumbnail's pixel size, with the activity rather than
                    // the fragment as the loader context.
                    ImageLoader.displayImage(
                        activity!!,
                        value.filename,
                        parent.findViewById(R.id.itemAlbumImg),
                        photoWidth,
                        photoHeight
                    )
                    albumList.addView(parent)
                    // Width the strip would take with one more thumbnail. At 3x density,
                    // photoWidth is 150 and totalWidth is 1080-96 = 984. Index 4 gives 750+150+12
                    // = 912, so the loop continues; index 5 gives 900+150+12 = 1062, so it stops
                    // with six thumbnails.
                    lastWidth = photoWidth * (index + 1) + photoWidth + ScreenUtil.dp2px(4)
                    // Leaves the whole response lambda, which ends the loop because nothing
                    // follows it.
                    if (lastWidth > totalWidth) return@start
                }
            }
        }

    /**
     * Fetches only "tag_list", rebuilds the name list and hands it to the adapter. A failed
     * request keeps the previous tags.
     */
    private fun getUserTag() = post("user/info")
        .addParam(
            "infos",
            Apis.getApiUserInfo(
                "tag_list"
            )
        )
        .start(UserTagList::class.java) { result ->
            if (result.requestErrorCode == ErrorCode.NO_ERROR) {
                // Clearing first keeps repeated refreshes from duplicating tags.
                selectedTagArr.clear()
                for (i in 0 until result.tag_list.size) {
                    selectedTagArr.add(result.tag_list[i].name)
                }
                // The layout manager is recomputed from the current names each time, so the spans
                // follow the new tags.
                selectedAdapter.setData(selectedTagArr)
                requireView().findViewById<RecyclerView>(R.id.userTagList).let { list ->
                    list.layoutManager = OtherUtil.calcSpanSize(
                        context!!,
                        selectedTagArr,
                        1.2f
                    )
                }
            }
        }

    /**
     * Opens the gallery only after the photo permission is granted; a refusal ends the flow here.
     */
    private fun addPhoto() {
        PermissionUtil.requestPermissions(
            R.string.select_photo_permission_denied_hint,
            ActivityPermissionRequest.SELECT_PHOTO
        ) {
            if (it) {
                // Allows multiple images, up to 9, and offers the camera only while
                // AVChatStatusManager.isIdle is true. The result comes back with request code 31.
                PictureSelector.create(activity!!)
                    .openGallery(PictureMimeType.ofImage())
                    .isCamera(AVChatStatusManager.isIdle)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .theme(R.style.picture_default_style_vshow)
                    .isAndroidQTransform(false)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .maxSelectNum(9)
                    .isPreviewEggs(false)
                    .isPageStrategy(false)
                    .forResult(31)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the tag editor, which starts with request code 42, reloads
        // the tags.
        if (resultCode == Activity.RESULT_OK && requestCode == 42) getUserTag()

    }

    /**
     * Shared listener for the views registered in initView, chosen by view id; ids not listed fall
     * through and do nothing.
     */
    private val clickListener = View.OnClickListener {
        when (it.id) {
            //编辑个人主页
            R.id.editButton -> {
                // The inner it is the check result, not the view; the edit screen opens only when
                // the check passes.
                UserHelper.checkIdentity(context!!) {
                    if (it) {
                        startActivity(Intent(context, EditInformationActivity::class.java))
                    }
                }
            }
            // The header block and the avatar both open the user's own home page by the stored
            // uid.
            R.id.baseInfoLayout, R.id.meAvatar -> {
                HomePageActivity.to(context!!, PreferencesManager.uid)
            }
            //积分
            R.id.meIntegralLayout -> {
                startActivity(
                    Intent(
                        context,
                        IntegralActivity::class.java
                    ).putExtra("is_chairman",isChairman)
                )
            }
            R.id.meCopy -> {
                // Copies the stored uid as plain text.
                OtherUtil.copyToClipboard(context!!, "${PreferencesManager.uid}")
            }
            //***我的钱包
            R.id.meWallet, R.id.meRecharge -> {
                //充值
                startActivity(Intent(context, RechargeActivity::class.java))
            }
            //设置
            R.id.meSettings -> {
                startActivity(Intent(context, SettingsActivity::class.java))
            }
            //标签编辑
            R.id.meTagEdit -> {
                // Request code 42 matches the check in onActivityResult, so saving tags triggers a
                // tag reload.
                startActivityForResult(Intent(context, AddTagActivity::class.java), 42)
            }
        }
    }
}
