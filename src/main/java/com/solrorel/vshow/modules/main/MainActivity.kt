/*
 * Hosts the app's four-page main screen: a view pager of fragments under a row of tabs, plus the
 * network calls the screen starts on launch. onCreate builds the pager and tab handlers, schedules
 * message loading and the update check, fetches user info, and runs user/init and the multi-login
 * check, which waits for InfoSafeDialog the first time. The fragments list is shared state indexed
 * 0 video, 1 dynamic, 2 messages, 3 me, and many methods reach a page by that index. Server
 * messages arrive through ChatMsgCenter only between onResume and onPause. Sign-up is two calls:
 * signUp(dateId, ...) stores the id and callback, then signUp(photo) posts date/apply, directly or
 * after the picker and upload.
 */
package com.solrorel.vshow.modules.main

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.shareinstall.ShareInstallHelper
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.ServerMsgBean
import com.solrorel.vshow.model.TodayRecommendData
import com.solrorel.vshow.model.User
import com.solrorel.vshow.model.UserInitData
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.avchat.AutoPopVideoChatManager
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.MessageFactory
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.modules.dynamic.LabelDynamicActivity
import com.solrorel.vshow.modules.msgservice.ChatMsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.modules.version.VersionManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.TXBeautyExtraModulesManager
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.BugFixedViewPager
import com.solrorel.vshow.widgets.InfoSafeDialog
import com.solrorel.vshow.widgets.PopLoading
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject

class MainActivity : RootActivity() {

    /**
     * Time of the previous tap on the dynamic or meet tab while that page was already showing; a
     * second tap within 300 ms of it counts as a double tap and may refresh the page.
     */
    private var dynamicLastClickAt = 0L
    private var indexLastClickAt = 0L

    /**
     * Page order here must match the indexes other methods cast to and the tab positions in
     * updateSelectedTab: 0 IndexVideoFragment, 1 IndexDynamicFragment, 2 IndexMsgFragment, 3
     * IndexMeFragment.
     */
    val fragments = arrayListOf<Fragment>()

    /**
     * Pending sign-up target and callback, stored by signUp(dateId, ...) and cleared only after
     * date/apply succeeds, so a failed request keeps them for a retry.
     */
    private var signUpDateId = ""
    private var signUpCallback: ((String) -> Unit)? = null

    /**
     * onResume asks to enable notifications once isInit is true; requestNotification then keeps it
     * to one request per activity instance.
     */
    var isInit = false
    /**
     * Previous tap time on the message tab while it is the current page, for the 300 ms double-tap
     * check.
     */
    var lastClickAt = 0L

    /**
     * Kept in a field so that the same lambda instance registered in onResume is the one removed
     * in onPause; a new lambda would not match the registered one.
     */
    private val chatMsgReceiver = { msg: JSONObject ->
        handleMsg(msg)
    }

    var requestNotification = false

    /**
     * Time of the last page switch or double-tap refresh. A double tap refreshes only when more
     * than refreshTime ms have passed since then: with a switch at 0 ms, taps at 1300 and 1500 do
     * nothing, while taps at 2300 and 2500 refresh and set checkTime to 2500.
     */
    internal var checkTime: Long = 0
    private val refreshTime = 2000

    /**
     * Set from the "isGet" extra of request code 32, 1 when true; while it is 1, entering the
     * message tab from another page also runs MsgTabClickListener.
     */
    var newMoney = 0

    /**
     * Pulse started by switchToMessage; held so a later call or onDestroy can cancel it, since it
     * repeats forever.
     */
    private var guideAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSwipeBackEnable(false)

        // initView must run first: onResume, initData and the tab handlers all index fragments and
        // use the tab views it sets up.
        initView()
        initData()

        getUserInfo()

        // When the info dialog has not been shown yet, user init and the login check wait for its
        // showByNet callback; otherwise both start at once.
        if (!PreferencesManager.isShowInfoSafe) {
            InfoSafeDialog(this).showByNet {
                checkMultiLoginStatus()
                userInit()
            }
        } else {
            userInit()
            checkMultiLoginStatus()
        }

        if (ShareInstallHelper.param.isNotEmpty()) {
            getShareInstallParams(ShareInstallHelper.param)
        }


        // Clears the temp folder under the external cache on each creation of this screen.
        externalCacheDir?.let {
            if (it.exists()) {
                val tempPath = it.absolutePath + "/temp"
                FileUtil.deleteDirWihtFile(File(tempPath))
            }
        }

        TXBeautyExtraModulesManager.getExtraModules(this) { }

        PressEffectUtil.addPressEffect(
            msgTab,
            meetTab,
            dynamicTab,
            meTab,
            startSpeedDatingButton
        )
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so messages reach handleMsg only while the screen
        // is in front.
        ChatMsgCenter.registerChatMsgReceiver(chatMsgReceiver)

        if (!requestNotification && isInit) {
            PermissionUtil.requestEnableNotifications { }
            requestNotification = true
        }

        // The red point needs three things at once: the me page is not current, the stored
        // red-point flag is set and userGender is 2.
        if (viewPager.currentItem != 3 && PreferencesManager.isShowRedPoint && PreferencesManager.userGender == 2) {
            meRedPoint.visibility = View.VISIBLE
        } else {
            meRedPoint.visibility = View.GONE
        }

        // Keeps the video page's onSelected/onUnSelected in step with the activity lifecycle, but
        // only while the meet tab is selected.
        if (fragments[0] is IndexVideoFragment) {
            if (meetTab.isSelected) {
                (fragments[0] as IndexVideoFragment).onSelected()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        ChatMsgCenter.unRegisterChatMsgReceiver(chatMsgReceiver)

        if (fragments[0] is IndexVideoFragment) {
            if (meetTab.isSelected) {
                (fragments[0] as IndexVideoFragment).onUnSelected()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(
            msgTab,
            meetTab,
            dynamicTab,
            meTab,
            startSpeedDatingButton
        )
        AutoPopVideoChatManager.stop()
        guideAnimator?.cancel()
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing the main screen.
        moveTaskToBack(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 26 sends the broadcast whatever the result code is.
        if (requestCode == 26) {
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("com.solrorel.vshow.action.dynamicListToHomepageResult"))
        }

        if (requestCode == 27 && resultCode == Activity.RESULT_OK) {
            // Images picked for request code 27 go to the video page's chatUpImages.
            val selected =
                PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
            if (fragments[0] is IndexVideoFragment) {
                (fragments[0] as IndexVideoFragment).chatUpImages(selected)
            }
        }


        if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            val selected =
                PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
            // Images picked for request code 31 go to the last page when it is IndexMeFragment.
            if (fragments[fragments.size - 1] is IndexMeFragment) {
                (fragments[fragments.size - 1] as IndexMeFragment).uploadImages(selected)
            }
        }

        if (requestCode == 32 && resultCode == Activity.RESULT_OK) {
            newMoney = if (data!!.getBooleanExtra("isGet", false)) 1 else 0
        }

        // Request code 39 is the picker opened by signUp(dateId, true, ...). A non-empty pick
        // shows the loading popup and queues the upload, and OnActivityResultCallback gets the
        // upload result.
        if (data != null && requestCode == 39 && resultCode == Activity.RESULT_OK){
            val selected =
                PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
            if (!selected.isNullOrEmpty()) {
                PopLoading.show(this)
                UploadTaskManager.getInstance()
                    .addTask(UploadTask2(selected), OnActivityResultCallback(this))
            }
        }
    }

    /**
     * Listeners that see every touch before the window dispatches it; registered and removed
     * through the methods near the end of the class.
     */
    private val onTouchListeners = ArrayList<MOnTouchListener>(10)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Return values are ignored, so a listener can watch touches but never consume them.
        for (listener in onTouchListeners) {
            listener.onTouch(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 5 shows "5", 150 shows "99+", and 0 or less sets empty text and hides the prompt. The prompt
     * also stays hidden while the message page is current, and onPageSelected later decides
     * visibility from whether this text is empty.
     */
    fun setUnreadCount(count: Int) {
        if (viewPager.currentItem != 2 && count > 0) {
            newMsgPrompt.visibility = View.VISIBLE
        } else {
            newMsgPrompt.visibility = View.GONE
        }
        newMsgPrompt.text = if (count > 0) {
            if (count > 99) "99+" else count.toString()
        } else {
            ""
        }
    }

    /**
     * Clicks the tab view with the given id, so it goes through the same handler as a real tap;
     * the result is performClick's, true when a click listener ran.
     */
    fun switchToTab(tabId: Int): Boolean {
        return findViewById<View>(tabId).performClick()
    }

    fun switchToMessage() {
        // Only marks the message tab selected; the pager stays put until the mask is tapped, and
        // that tap clicks the message tab.
        updateSelectedTab(2)
        maskView.visibility = View.VISIBLE
        guideImage.visibility = View.VISIBLE
        // Scales the message tab between 1 and 0.8 every 480 ms, reversing direction and repeating
        // until cancelled.
        val animator = ValueAnimator.ofFloat(1f, 0.8f)
        animator.duration = 480
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.REVERSE
        animator.addUpdateListener {
            if (toMatchButton != null) {
                val scale = it.animatedValue as Float
                msgTab.scaleX = scale
                msgTab.scaleY = scale
            }
        }
        animator.start()
        // Stops any pulse from an earlier call before this one replaces it.
        guideAnimator?.cancel()
        guideAnimator = animator
        // Tapping the mask clicks the message tab, which moves the pager to page 2, then hides the
        // guide and stops the pulse.
        maskView.onClick {
            msgTab.performClick()
            maskView.visibility = View.GONE
            guideImage.visibility = View.GONE
            animator.cancel()
        }
    }

    /**
     * These helpers cast without an is check, so they depend on the page order set in initView.
     */
    fun refreshSquare() {
        (fragments[0] as IndexVideoFragment).refreshSquare()
    }

    fun refreshLocalHint() {
        (fragments[0] as IndexVideoFragment).refreshLocalHint()
    }

    fun refreshMsgTab(otherMsgUnreadCount: Int) {
        (fragments[2] as IndexMsgFragment).updateSysUnreadCount(otherMsgUnreadCount)
    }

    fun signUp(dateId: String, selectPhoto: Boolean, callback: (String) -> Unit) {
        // Stored here because the photo path finishes later in onActivityResult and upload
        // callbacks, not in this call.
        signUpDateId = dateId
        signUpCallback = callback
        if (selectPhoto) {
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
                        .selectionMode(PictureConfig.SINGLE)
                        .isPreviewEggs(false)
                        .isPageStrategy(false)
                        .forResult(39)
                }
            }
        } else {
            // Without a photo, sign-up posts straight away with an empty photos value.
            signUp("")
        }
    }

    private fun initView() {
        // The speed-dating button is shown only when userGender is 2.
        startSpeedDatingButton.visibility =
            if (PreferencesManager.userGender == 2) View.VISIBLE else View.GONE
        fragments.add(IndexVideoFragment())
        fragments.add(IndexDynamicFragment())
        fragments.add(IndexMsgFragment())
        fragments.add(IndexMeFragment())
        // Keeps all four pages alive, so switching tabs does not destroy and rebuild fragments.
        viewPager.offscreenPageLimit = fragments.size
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed
        // state; the other pages stay started.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return fragments.size
            }

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            // After a state restore the FragmentManager can hand back its own restored instance,
            // so the list is updated to hold the fragment actually shown rather than the one made
            // in initView.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val fragment = super.instantiateItem(container, position) as Fragment
                fragments[position] = fragment
                return fragment
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateSelectedTab(position)

                // Off the message page the prompt follows whether setUnreadCount left any text; on
                // the message page it is hidden.
                if (position != 2){
                    if (newMsgPrompt.text.isNotEmpty()){
                        newMsgPrompt.visibility = View.VISIBLE
                    }else{
                        newMsgPrompt.visibility = View.GONE
                    }
                }else{
                    newMsgPrompt.visibility = View.GONE
                }
                
                if (position != 3 && PreferencesManager.isShowRedPoint && PreferencesManager.userGender == 2) {
                    meRedPoint.visibility = View.VISIBLE
                } else {
                    meRedPoint.visibility = View.GONE
                }
            }
        })

        msgTab.setOnClickListener{

            // On the message page a double tap within 300 ms calls attachView; from any other page
            // the tap switches to it.
            if (viewPager.currentItem == 2) {
                //当前页面是消息
                if (System.currentTimeMillis() - lastClickAt < 300) {
                    if (fragments[2] is IndexMsgFragment) {
                        (fragments[2] as IndexMsgFragment).attachView()
                    }
                }

                lastClickAt = System.currentTimeMillis()

            }else{
                // A woman who has just claimed her sign-up prize is shown where to earn.
                if (newMoney == 1) MsgTabClickListener(this).onClick(it)
                viewPager.setCurrentItem(2, false)

                // Entering the message page while the red-point flag is set also calls attachView.
                if (PreferencesManager.isShowRedPoint){
                    if (fragments[2] is IndexMsgFragment){
                        (fragments[2] as IndexMsgFragment).attachView()
                    }
                }
            }

        }



        meetTab.onClick {
            if (viewPager.currentItem == 0) {

                // Same refresh rule as the dynamic tab: a 300 ms double tap, but not within
                // refreshTime of the last switch or refresh.
                if (System.currentTimeMillis() - checkTime > refreshTime) {
                    //当前tab是主页时，快速连续点击则刷新
                    if (System.currentTimeMillis() - indexLastClickAt < 300) {
                        if (fragments[0] is IndexBaseFragment) {
                            (fragments[0] as IndexBaseFragment).refresh()
                            checkTime = System.currentTimeMillis()
                        }
                    }

                }

                indexLastClickAt = System.currentTimeMillis()

            } else {
                viewPager.setCurrentItem(0, false)
                // Switching pages restarts the refresh cooldown, so a double tap that switches to
                // a page cannot refresh it at once.
                checkTime = System.currentTimeMillis()
            }

        }

        dynamicTab.onClick {
            if (viewPager.currentItem == 1) {

                if (System.currentTimeMillis() - checkTime > refreshTime) {
                    //当前tab是动态时，快速连续点击则刷新动态列表
                    if (System.currentTimeMillis() - dynamicLastClickAt < 300) {
                        if (fragments[1] is IndexBaseFragment) {
                            (fragments[1] as IndexBaseFragment).refresh()
                            checkTime = System.currentTimeMillis()
                        }
                    }
                }

                dynamicLastClickAt = System.currentTimeMillis()


            }else{
                viewPager.setCurrentItem(1, false)
                checkTime = System.currentTimeMillis()
            }

        }

        meTab.onClick {
            // The me tab has no double-tap refresh; it only switches pages.
            viewPager.setCurrentItem(3, false)
        }
        startSpeedDatingButton.onClick {
            AVChatManager.startSpeedDating(this)
        }


        updateSelectedTab(0)


        // Opens LabelDynamicActivity with topicId "1".
        mainTestBtn.onClick {
            startActivity(Intent(this, LabelDynamicActivity::class.java).putExtra("topicId", "1"))
        }
    }

    private fun initData() {
        // Spreads start-up work out: message loading and the update check run after 100 ms, and
        // InitDataTrackingRunnable after 1 s.
        viewPager.postDelayed(InitDataTrackingRunnable, 1000)
        MessageManager.getInstance().loadUser()

        viewPager.postDelayed({
            MessageManager.getInstance().getChatMessageFromServer(this)

            //是否检查更新
            if (!PreferencesManager.otherSharedPreferences.getBoolean("check_update", false)) {
                //第一次先不检查更新
                PreferencesManager.otherSharedPreferences.edit().putBoolean("check_update", true).apply()
            } else {
                VersionManager.checkUpdate()
            }
        }, 100)

        //监听前、后台切换状态变化
        ActivityList.registerAppBackgroundStatusChangedCallback {
            // Server messages are pulled again each time the app returns to the foreground (the
            // callback reports whether the app is in the background).
            if (!it) {
                MessageManager.getInstance().getChatMessageFromServer(this)
            }
        }

    }

    private fun userInit() {
        // MainActivityUserInitCallback gets the parsed UserInitData result.
        post(this, "user/init")
            .start(UserInitData::class.java, MainActivityUserInitCallback(this))
    }

    /**
     * On success it shows the confirmation dialog, passes the stored date id to the callback, then
     * clears both. The loading popup is dismissed whether or not the request succeeded.
     */
    fun signUp(photo: String) {
        PopLoading.show(this)
        post(this, "date/apply")
                .addParam("id", signUpDateId)
                .addParam("photos", photo)
                .start {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        AlertDialog.Builder(this)
                                .setTitle(R.string.sign_up_success)
                                .setMessage(R.string.sign_up_success_hint)
                                .setMessageGravity(Gravity.CENTER)
                                .build()
                                .show()
                        signUpCallback?.invoke(signUpDateId)
                        signUpDateId = ""
                        signUpCallback = null
                    }
                    PopLoading.dismiss(this)
                }

    }

    /**
     * Reached only through checkMultiLoginStatus when the login device status is 0.
     */
    private fun checkDatingStatus() {
        post(this, "user/info")
            .addParam(
                "infos",
                Apis.getApiUserInfo("dating_status")
            )
            .start(DatingStatusCallback(this))
    }

    /**
     * The dialog appears only when the request succeeded and the returned list has at least one
     * entry.
     */
    fun getTodayRecommend() {
        post(this, "user/fate-list")
            .start(TodayRecommendData::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    if (it.data.list.isNotEmpty()) {
                        TodayCommentDialog.show(this)
                    }
                }
            }
    }

    /**
     * Any status other than 0 skips the dating-status check.
     */
    private fun checkMultiLoginStatus() {
        UserHelper.getLoginDeviceStatus(this) {
            if (it == 0) {
                checkDatingStatus()
            }
        }
    }


    /**
     * Clears all four tabs, then selects exactly one; any position above 2 maps to the me tab. The
     * video page is told whether it is now shown.
     */
    private fun updateSelectedTab(position: Int) {
        msgTab.isSelected = false
        meetTab.isSelected = false
        dynamicTab.isSelected = false
        meTab.isSelected = false

        when (position) {
            0 -> meetTab
            1 -> dynamicTab
            2 -> msgTab
            else -> meTab
        }.isSelected = true


        if (fragments[0] is IndexVideoFragment) {
            if (position == 0) {
                (fragments[0] as IndexVideoFragment).onSelected()
            } else {
                (fragments[0] as IndexVideoFragment).onUnSelected()
            }
        }

    }

    /**
     * Parses the raw message into ServerMsgBean. A "task_mark" message stores the red-point flag
     * and updates the point through launchWithMainDispatcher.
     */
    private fun handleMsg(msg: JSONObject): Boolean {
        val msgBean = JSONUtil.fromJSON(msg.toString(), ServerMsgBean::class.java)
        Log.d("MainActivity", "msg=$msg")

        //有任务红点
        if (msgBean.data.special_type != null && "task_mark" == msgBean.data.special_type) {
            PreferencesManager.editConfig().setShowRedPoint(true).apply()
            launchWithMainDispatcher(this) {
                if (viewPager.currentItem != 3 && PreferencesManager.userGender == 2) {
                    meRedPoint.visibility = View.VISIBLE
                } else {
                    meRedPoint.visibility = View.GONE
                }
            }
        }

        // Only while the message tab is selected is the message built and added to
        // ChatMessageManager, with true returned; otherwise false is returned and nothing is
        // stored here.
        if (msgTab.isSelected) {
            val message = MessageFactory.getMessage(msgBean, msg.optJSONObject("data"))
            val chatMessageManager = ChatMessageManager.getInstance()
            chatMessageManager.addOrUpdate(message)
            return true
        }
        return false
    }



    /**
     * Sends the "inviter" value from the install parameters to user/set. A missing or empty
     * inviter sends nothing, and a parameter that is not valid JSON is dropped by the catch.
     */
    private fun getShareInstallParams(param: String) {
        Log.d("MainActivity", "ShareInstallParams=$param")
        try {
            val data = JSONObject(param)
            val inviteCode = data.optString("inviter", "")
            if (inviteCode.isNotEmpty()) {
                post(this, "user/set")
                    .addParam("key", "inviter")
                    .addParam("value", inviteCode)
                    .start(ShareInstallParamsCallback)
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Touch hook for the parts of the screen registered through registerMyOnTouchListener; see
     * dispatchTouchEvent for how it is called.
     */
    interface MOnTouchListener {
        fun onTouch(ev: MotionEvent): Boolean
    }

    fun registerMyOnTouchListener(myOnTouchListener: MOnTouchListener) {
        onTouchListeners.add(myOnTouchListener)
    }

    /**
     * Accepts null; removing null or a listener that is not registered leaves the list unchanged.
     */
    fun unregisterMyOnTouchListener(myOnTouchListener: MOnTouchListener?) {
        onTouchListeners.remove(myOnTouchListener)
    }

    /**
     * Requests only the listed fields, and UserInfoCallback handles the User result.
     */
    private fun getUserInfo() {
        post(this, "user/info")
            .addParam(
                "infos",
                Apis.getApiUserInfo(
                    "gender",
                    "nickname",
                    "avatar",
                    "uid",
                    "union_id"
                )
            )
            .start(User::class.java, UserInfoCallback)
    }


}
