/*
 * Runs the full-screen video call screen for speed dating in one's own room, outgoing calls,
 * incoming calls (plain or previewing the caller's live stream), restored calls and the active
 * chat. Every launch goes through parseIntent, which reads the action number and moves the shared
 * AVChatStatusManager status and speedDatingStatus. Each flow then resets the views, enters the
 * SDK room through sdkRoomIn, which fetches or reuses the TRTC config, and where needed joins the
 * server room through datingIn. Server push messages arrive through MsgCenter and ChatMsgCenter
 * receivers, and their view work is moved onto the main dispatcher. Ending paths run through
 * onChatEnded, revertSpeedDatingOrHideAndResetAllStates or hideAndResetAllStates; the last hangs
 * up, clears the call fields and sends the task to the back.
 */
package com.solrorel.vshow.modules.avchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.solrorel.vshow.beautylibrary.WTBeautySDKManager
import com.solrorel.vshow.beautylibrary.WTBeautySettingsDialog
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.ChatTo
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.model.CheckService
import com.solrorel.vshow.model.RoomDatingIn
import com.solrorel.vshow.model.RoomUserList
import com.solrorel.vshow.model.ServerMsgBean
import com.solrorel.vshow.model.TRTCSDKConfig
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.userrecommend.UserRecommendFragment
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.dynamic.ShotActivity
import com.solrorel.vshow.modules.gift.AVChatGiftListView
import com.solrorel.vshow.modules.gift.GiftDialog
import com.solrorel.vshow.modules.gift.SendGiftHelper
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.msgservice.ChatMsgCenter
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.TXBeautyExtraModulesManager
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog
import com.tencent.liteav.demo.beauty.TXBeautySDKManager
import com.tencent.liteav.demo.beauty.TXBeautySettingsDialog
import com.tencent.rtmp.TXLivePlayConfig
import com.tencent.rtmp.TXLivePlayer
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_avchat.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Intents that arrive after creation come through onNewIntent and take the same parseIntent path
 * as the first one. The fields roomId, remoteUid, answer and datingInfo describe the session in
 * progress, and hideAndResetAllStates clears them together.
 */
class AVChatActivity : RootActivity() {
    companion object {
        /**
         * Extra key that parseIntent reads with getIntExtra; a missing value gives -1, which falls
         * into the else branch of its when.
         */
        const val PARAM_ACTION_INT = "action"

        /**
         * 开始速配
         */
        const val ACTION_START_SPEED_DATING = 1

        /**
         * 主动拨打通话
         */
        const val ACTION_CALL = 2

        /**
         * 被动呼入通话
         */
        const val ACTION_INCOMING_TELEGRAM = 3

        /**
         * 移到前台
         */
        const val ACTION_MOVE_TO_FRONT_TASK = 4

        /**
         * 呼入电话超时
         */
        const val ACTION_INCOMING_TELEGRAM_TIMEOUT = 5

        /**
         * 呼出时对方取消
         */
        const val ACTION_REMOTE_CANCEL_CALL = 6

        /**
         * 恢复通话
         */
        const val ACTION_RESTORE_CALL = 7

        private const val ANIMATION_DURATION = 200L

        /**
         * Accelerate interpolator shared by the 200 ms placeholder and cover fades in the AV
         * service listener; it is internal, so other classes of the module can use it too.
         */
        internal val animationInterpolator = AccelerateInterpolator()

        /**
         * What code of the delayed chatTo request that call schedules. call uses the literal 201
         * and handleChatStart uses this constant, so the two values must stay equal for an
         * answered call to cancel the pending request.
         */
        private const val MSG_WHAT_WAITING_CALL = 201
    }

    /**
     * Message types passed to handleMsg; they are registered in onCreate and dropped in onDestroy.
     * A "text" message reaches handleMsg but matches none of its branches, so it only returns
     * false.
     */
    private val msgType = arrayOf("chat_start", "chat_end", "chat_refuse", "info", "text", "chat_data")
    /**
     * The receiver's Boolean result comes from handleMsg, and handleMsg returns false on every
     * path.
     */
    private val msgReceiver: (type: String, String, msg: JSONObject) -> Boolean = { type, _, msg -> handleMsg(type, msg) }
    /**
     * Registered only for "room_user_list"; handleRoomUserListMsg acts on it only while speed
     * dating.
     */
    private val roomUserListReceiver: (type: String, String, msg: JSONObject) -> Boolean = { _, _, msg -> handleRoomUserListMsg(msg) }
    /**
     * Registered in onResume and removed in onPause, so gift effects and the unread prompt react
     * only while this screen is resumed.
     */
    private val chatMsgReceiver: (msg: JSONObject) -> Boolean = { msg -> handleChatMsg(msg) }
    /**
     * Coroutine from startChatInCheck. It is cancelled before a new one starts, in onChatEnded and
     * in hideAndResetAllStates, so at most one check runs.
     */
    private var checkChatInJob: Job? = null
    /**
     * Ten-second auto-hide timer set by showMaleFirstVideoHint; showFemaleFirstVideoHint and
     * resetAllViewStatus cancel it and set it to null.
     */
    private var autoHideMaleFirstVideoHintJob: Job? = null

    /**
     * Calls onMultiLogin, which compares the message's device_id with this device's login id.
     */
    internal val multiLoginReceiver: (type: String, String, msg: JSONObject) -> Boolean = { _, _, msg -> onMultiLogin(msg) }

    /**
     * Built in onCreate; dispatchTouchEvent consults it only while chatting.
     */
    private lateinit var clearModeGestureDetector: ClearModeGestureDetector
    /**
     * True from the start of playClearModeAnimate until its animator ends. While it is set,
     * dispatchTouchEvent skips the gesture detector, so a new swipe cannot move the layouts during
     * the 200 ms slide.
     */
    private var playingClearModeAnimate = false

    /**
     * Only read here in closeShowingDialogs, which dismisses it when it is showing.
     */
    var changeChatCoinsDialog: ChangeChatCoinsDialog? = null
    /**
     * Created in initView. closeShowingDialogs and resetAllViewStatus touch it, so neither may run
     * before initView has finished.
     */
    lateinit var moreDialog: MoreDialog

    /**
     * Room data from a successful datingIn. Its topics are MsgCenter subscriptions, and
     * stopSpeedDating and hideAndResetAllStates unsubscribe them before setting this back to null.
     */
    var datingInfo: RoomDatingIn? = null

    // 是否正在观看对方视频
    var playingRemoteStream = false
    /**
     * Sent as the "answer" parameter of coin/chat-start and coin/chat-end. call sets 0;
     * incomingTelegram, answerOfSpeedDatingMode and beforeStartSpeedDating set 1; restoreCall
     * takes the value from the intent; hideAndResetAllStates sets 0.
     */
    var answer = 0

    /**
     * Room passed to avChatService.call and room/dating-in. Speed dating uses the own uid, an
     * incoming call uses the caller's room, and a reset sets 0. beforeStartSpeedDating and
     * answerOfSpeedDatingMode compare it with the new room to decide whether to hang up first.
     */
    var roomId = 0
    /**
     * Current call partner, or 0. Async callbacks such as requestUserInfo and
     * openOrCloseRemoteStream compare their captured uid with it and drop results for an earlier
     * partner.
     */
    var remoteUid = 0
    /**
     * Set to true when settingBeauty or settingTXBeauty enlarges the local preview for the makeup
     * button during a chat.
     */
    var revertBigPreview = false
    /**
     * Follows the hd_mode exchange: switchHdMode sets it after a successful send-chat-data,
     * handleMsg sets it from the partner's chat_data, and onChatEnded clears it.
     */
    var isHDMode = false
    /**
     * translationX of actionLayout at gesture down. Moving and release both work relative to it,
     * so a swipe continues from wherever the layouts already were.
     */
    private var initTx = 0f

    /**
     * The three overlay fragments are added to avChatContentLayout at the end of initView.
     */
    val avChatEffectFragment = AVChatEffectsFragment()
    val userRecommendFragment = UserRecommendFragment()
    val bestAreaFragment = BestAreaHintFragment()

    /**
     * The list handed to RoomUserListAdapter. handleRoomUserListMsg and resetAllViewStatus call
     * notifyDataSetChanged after each change to it.
     */
    private val roomUserListDatas = ArrayList<RoomUserList.Data>()

    /**
     * Used by onActivityResult to bring this task to the front after a page opened with request
     * code 4 returns.
     */
    lateinit var activityManager: ActivityManager

    /**
     * Built while the activity is constructed on the main thread, so the callback runs there. It
     * acts only on MSG_WHAT_WAITING_CALL, passing arg1 as the uid, arg2 as isDating and obj as the
     * third argument, or 0 when obj is null; call never sets obj.
     */
    val handler = Handler(Handler.Callback {
        if (it.what == MSG_WHAT_WAITING_CALL) {
            chatTo(it.arg1, it.arg2, (it.obj ?: 0) as Int)
        }
        return@Callback true
    })

    /**
     * Assigned in initAVChatService during onCreate. onResume, onPause and onDestroy all call it,
     * so that assignment must happen before the first resume.
     */
    lateinit var avChatService: IAVChatService

    /**
     * Kept so showRechargeDialog reuses a dialog that is still showing. Its paying() state blocks
     * onBackPressed and keeps it open in closeShowingDialogs.
     */
    private var rechargeDialog: RechargeDialog? = null
    /**
     * Confirmation dialog from onCloseButtonClicked; any previous one is dismissed before a new
     * one is built.
     */
    private var closeDialog: SelectDialog? = null
    /**
     * Activity class opened last by jumpToActivity. Action 4 finishes that activity when a session
     * is still live, and it is cleared on a result for request code 4 while not idle.
     */
    private var jumpPageClass: Class<out Activity>? = null

    /**
     * The beauty buttons and the more dialog prefer the WT pair whenever wtBeautySDKManager is set
     * and fall back to this TX pair otherwise.
     */
    var txBeautySDKManager: TXBeautySDKManager? = null
    var txBeautySettingsDialog: TXBeautySettingsDialog? = null
    var wtBeautySDKManager: WTBeautySDKManager? = null
    var wtBeautySettingsDialog: WTBeautySettingsDialog? = null

    /**
     * Listens for the local "userSoonLogout" broadcast registered in onCreate. onUserLogout ends a
     * running chat on the server before resetting everything.
     */
    private val userLogoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onUserLogout()
        }
    }

    /**
     * Empty except for an outgoing call started from speed dating, where parseIntent copies the
     * intent's createdFrom extra, or uses empty when it is absent.
     */
    var createdFrom = ""

    /**
     * Built first in onCreate because the gift button set up in initView and closeShowingDialogs
     * both use it.
     */
    lateinit var giftDialog: GiftDialog

    /**
     * Non-empty only while an auto-pop incoming call previews the caller's live stream. The reject
     * button then also cancels the auto chat on the server, and hideAndResetAllStates empties it.
     */
    private var autoPopLivePlayUrl = ""

    /**
     * Order matters here: receivers and the layout come first, and the gift dialog is built before
     * initView, whose buttons use it. The gesture detector and AV service are then set up before
     * parseIntent, which may enter an SDK room at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSwipeBackEnable(false)
        // FLAG_SHOW_WHEN_LOCKED lets this window appear over the lock screen, and FLAG_SECURE
        // keeps its content out of screenshots and screen recordings.
        window!!.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_SECURE)

        activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        LocalBroadcastManager.getInstance(this).registerReceiver(userLogoutReceiver, IntentFilter("com.solrorel.vshow.action.userSoonLogout"))
        MsgCenter.registerMsgReceiver(msgReceiver, *msgType)
        MsgCenter.registerMsgReceiver(roomUserListReceiver, "room_user_list")

        setContentView(R.layout.activity_avchat)

        initGiftDialog()
        initView()
        initClearModeGestureDetector()
        initAVChatService()

        intent.run {
            parseIntent(this)
        }
    }

    /**
     * setIntent makes later reads of intent, such as the "invalid" check in onResume, see the new
     * intent and not the one hideAndResetAllStates marked.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        parseIntent(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
        avChatEffectFragment.onChatResume()
        ChatMsgCenter.registerChatMsgReceiver(chatMsgReceiver)
        // hideAndResetAllStates puts "invalid" on the intent. When the screen comes back after
        // such a reset, it finishes on the next frame through the decor view, and it skips
        // keep-screen-on and avChatService.onResume.
        if (intent.getBooleanExtra("invalid", false)) {
            window!!.decorView.post(object : Runnable {
                override fun run() {
                    finish()
                }
            })
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Keep-screen-on is added here and cleared in onPause, so the screen stays lit only while
        // the call screen is in front.
        avChatService.onResume()
    }

    override fun onPause() {
        super.onPause()
        avChatEffectFragment.onChatPause()
        ChatMsgCenter.unRegisterChatMsgReceiver(chatMsgReceiver)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        avChatService.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        MsgCenter.unRegisterMsgReceiver(msgReceiver)
        MsgCenter.unRegisterMsgReceiver(roomUserListReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userLogoutReceiver)
        avChatService.destroy()

        // This array must list the same views as addPressEffect in initView, or press effects stay
        // attached to views that were missed.
        PressEffectUtil.removePressEffect(
            *arrayOf(
                backButton, avatar, userAgreement, privacyAgreement, beforeCoverLayout, startSpeedDatingButton, beforeBeautyButton,
                beforeSwitchCameraButton, closeButton, moreButton, maskButton, voiceButton, micButton, giftButton, answerCallButton,
                rejectCallButton, rechargeButton, changeChatCoinsButton, minimizeButton, answerCallMaskLayout
            )
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (AVChatStatusManager.isChatting && !playingClearModeAnimate) {
            // 通话中先交给清屏手势处理，未消费的事件再正常分发
            if (clearModeGestureDetector.onTouchEvent(ev)) {
                return true
            }
            // Outside a chat, or while the 200 ms clear-mode slide runs, touches never reach the
            // detector.
            return super.dispatchTouchEvent(ev)
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * 来电时不处理返回
     * 充值支付中不处理返回
     * 速配开始前返回，则重置所有状态
     * 其他情况，最小化并退到后台
     */
    override fun onBackPressed() {
        // Ringing and an ongoing payment both swallow the back key, so neither screen can be left
        // this way.
        if (AVChatStatusManager.isIncoming || rechargeDialog?.paying() == true) {
            return
        }
        if (AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.BEFORE_SPEED_DATING) {
            hideAndResetAllStates()
        } else {
            // Marking the call minimized also stops handleChatMsg from showing the unread prompt
            // while the screen is in the background.
            AVChatManager.setMinimized(true)
            moveTaskToBack(true)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 3 comes from uploadDatingCover and 4 from jumpToActivity.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
            if (selectList.isNotEmpty()) {
                // Uploads only when the picker returned at least one image;
                // AVChatActivityUploadCallback receives the result.
                UploadTaskManager.getInstance().addTask(UploadTask2(selectList), AVChatActivityUploadCallback(this))
            }
        } else if (requestCode == 4) {
            // 从其他界面回到语音界面，但不是语音界面来自后台
            if (!AVChatStatusManager.isIdle) {
                jumpPageClass = null
                // MOVE_TASK_NO_USER_ACTION brings the call screen back without counting as a user
                // action.
                activityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION)
            }
        }
    }

    /** 充值界面 */
    fun showRechargeDialog(title: String?) {
        // A new dialog is created only when none exists or the last one is hidden, so repeated
        // taps do not stack dialogs. A null title uses the dialog's default title.
        if (rechargeDialog == null || rechargeDialog?.isShowing == false) {
            rechargeDialog = if (title == null) {
                RechargeDialog.show(this)
            } else {
                RechargeDialog.show(this, title)
            }
        }
    }

    /** 用户主页 */
    fun toUserHomepage(uid: Int) {
        val intent = Intent(this, HomePageActivity::class.java).putExtra("uid", uid)
        jumpToActivity(HomePageActivity::class.java, intent)
    }

    /** 私信界面 */
    fun toChatActivity(uid: Int, nickname: String, avatar: String) {
        val intent = Intent(this, ChatActivity::class.java).putExtra("uid", uid).putExtra("nickname", nickname).putExtra("avatar", avatar)
        jumpToActivity(ChatActivity::class.java, intent)
    }

    /** 充值界面 */
    fun toRechargeActivity() {
        val intent = Intent(this, RechargeActivity::class.java)
        jumpToActivity(RechargeActivity::class.java, intent)
    }

    /** web界面 */
    fun toWebViewActivity(url: String, title: String) {
        val intent = Intent(this, WebViewActivity::class.java).putExtra("url", url).putExtra("title", title)
        jumpToActivity(WebViewActivity::class.java, intent)
    }

    /**
     * Every page opened from the call goes through here with request code 4, so onActivityResult
     * and parseIntent action 4 can find the page again.
     */
    private fun jumpToActivity(target: Class<out Activity>, intent: Intent) {
        jumpPageClass = target
        startActivityForResult(intent, 4)
    }

    private fun parseIntent(intent: Intent) {
        // Retries the TX beauty dialog on every intent while the manager exists but the extra
        // modules have not yet produced a dialog.
        if (txBeautySDKManager != null && txBeautySettingsDialog == null) {
            initTXBeautySettingDialog()
        }
        // The numbers are the ACTION_* constants: 1 start speed dating, 2 call, 3 incoming, 4 move
        // to front, 5 incoming timeout, 6 remote cancel, 7 restore.
        when (intent.getIntExtra("action", -1)) {
            // start speed dating
            1 -> {
                // Speed dating starts only from the idle state; createdFrom is cleared because it
                // belongs only to calls made from speed dating.
                if (!AVChatStatusManager.isIdle) return
                createdFrom = ""
                beforeStartSpeedDating()
            }
            // outgoing call
            2 -> {
                // An outgoing call is allowed when idle or while speed dating; call then stops
                // speed dating itself.
                if (!AVChatStatusManager.isIdle && !AVChatStatusManager.isSpeedDating) return
                val toUid = intent.getIntExtra("toUid", 0)
                val roomId = intent.getIntExtra("roomId", 0)
                val isDating = if (intent.getBooleanExtra("isFromSpeedDating", false)) 1 else 0
                createdFrom = if (isDating == 0) "" else intent.getStringExtra("createdFrom") ?: ""
                // Default retry delay is 3000 ms, after which the handler runs chatTo once if the
                // call is still in CALLING.
                val retryTime = intent.getLongExtra("retryTime", 3000)
                call(toUid, isDating, roomId, retryTime)
            }
            // incoming telegram
            3 -> {
                // An incoming call is shown only when idle or speed dating; in any other state the
                // intent is dropped.
                if (!AVChatStatusManager.isIdle && !AVChatStatusManager.isSpeedDating) return
                createdFrom = ""

                // Any open ShotActivity is closed so the incoming call is not hidden behind it.
                ActivityList.findActivity(ShotActivity::class.java.name).forEach {
                    it.finishAfterTransition()
                }

                val chatTo = JSONUtil.fromJSON(intent.getStringExtra("data"), ChatTo::class.java)
                // Read before stopSpeedDating runs, because stopSpeedDating changes status while
                // speedDatingStatus stays SPEED_DATING.
                val isSpeedDatingMode = AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.SPEED_DATING
                MsgCenter.sendIntent(Intent("incomingTelegramReceived")
                        .putExtra("uid", chatTo.uid)
                        .putExtra("speedDatingMode", isSpeedDatingMode)
                )
                AVChatManager.handleIncomingTelegram(chatTo)
                closeShowingDialogs()
                // While speed dating, the call is answered at once without a ringing screen.
                // Otherwise the ringing screen is shown, in its live-stream form when the payload
                // has a livePlayUrl.
                if (isSpeedDatingMode) {
                    stopSpeedDating()
                    // status must be set after stopSpeedDating, which sets IDLE; reversing the two
                    // lines would leave the call looking idle.
                    AVChatStatusManager.status = AVChatStatusManager.Status.INCOMING
                    answerOfSpeedDatingMode(chatTo)
                } else {
                    AVChatStatusManager.status = AVChatStatusManager.Status.INCOMING
                    if (chatTo.data.livePlayUrl.isNullOrEmpty()) {
                        incomingTelegram(chatTo)
                    } else {
                        incomingTelegramFromAutoPop(chatTo)
                    }
                }
            }
            // back from another activity
            4 -> {
                // With a call or any speed-dating state still live, the page opened by
                // jumpToActivity is finished and the minimized flag is cleared. With nothing live,
                // the screen is reset and sent to the back.
                if (!AVChatStatusManager.isIdle
                        || AVChatStatusManager.speedDatingStatus != AVChatStatusManager.SpeedDatingStatus.NONE) {
                    jumpPageClass?.let {
                        ActivityList.finishActivity(it)
                        jumpPageClass = null
                    }
                    AVChatManager.setMinimized(false)
                } else {
                    hideAndResetAllStates()
                }
            }
            // canceled by remote user
            5 -> {
                // Only a ringing call reacts. A matching uid closes the ringing screen through
                // notAnswer(false), which sends no refuse request. Another uid resets only when
                // the status is idle.
                if (!AVChatStatusManager.isIncoming) return
                if (remoteUid == intent.getIntExtra("uid", 0)) {
                    notAnswer(false)
                } else if (AVChatStatusManager.isIdle) {
                    hideAndResetAllStates()
                }
            }
            // ended by remote user
            6 -> {
                // Same guard as action 5, but for a matching uid remoteUserCanceledCall also shows
                // the canceled-call toast.
                if (!AVChatStatusManager.isIncoming) return
                if (remoteUid == intent.getIntExtra("uid", 0)) {
                    remoteUserCanceledCall()
                } else if (AVChatStatusManager.isIdle) {
                    hideAndResetAllStates()
                }
            }
            // restore a call
            7 -> {
                if (!AVChatStatusManager.isIdle) return
                // LOCKING is set before restoreCall so other intents and the close button see a
                // non-idle state while the room is being entered.
                AVChatStatusManager.status = AVChatStatusManager.Status.LOCKING
                restoreCall(intent.getIntExtra("roomId", 0), intent.getIntExtra("toUid", 0), intent.getIntExtra("answer", 0))
            }
            else -> {
                // An unknown or missing action resets only when no call and no speed-dating state
                // is active.
                if (AVChatStatusManager.isIdle && AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.NONE) {
                    hideAndResetAllStates()
                }
            }
        }
    }

    private fun initGiftDialog() {
        // giftDialog is referenced inside its own send listener; that works because the listener
        // only runs after build() has assigned the field.
        giftDialog = GiftDialog.Builder(this)
                .addPage(AVChatGiftListView(this))
                .setOnSendGiftListener { gift, sendNumber ->
                    // The peer gets the gift as a chat message; the own screen plays it from the
                    // gift log of the answer.
                    SendGiftHelper.sendGift(giftDialog, gift, remoteUid, sendNumber) {
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            // Parses the "msg" object of the response into a GiftLog; the !!
                            // throws when the response has no such object.
                            avChatEffectFragment.addGiftLog(JSONUtil.fromJSON(JSONObject(it.value).optJSONObject("msg")!!, GiftLog::class.java))
                        }
                    }
                }
                .build()
    }
    // Lays out the call screen, attaches the click handlers and adds the overlay fragments.
    private fun initView() {
        // Hidden until resetAllViewStatus sets alpha 1 at the start of the first flow.
        contentLayout.alpha = 0f
        with(backButton) {
            (layoutParams as ConstraintLayout.LayoutParams).topMargin =
                ScreenUtil.statusBarHeight + ScreenUtil.dp2px(4)
            onClick {
                onBackPressed()
            }
        }
        callDuration.typeface = FontsUtil.centuryGothicBold
        with(avatar) {
            onClick {
                // The avatar's tag is the uid stored by setDisplayUserInfo. resetAllViewStatus
                // sets it to null, so a tap with no user shown opens nothing.
                val remoteUid = (it.tag as? Int) ?: 0
                if (remoteUid != 0) {
                   toUserHomepage(remoteUid)
                }
            }
        }
        beforeCoverLayout.onClick(BeforeCoverClickListener(this))

        beforeSwitchCameraButton.onClick {
            avChatService.switchCamera()
        }
        with(startSpeedDatingButton) {
            onClick {
                // A null tag on beforeCover means no dating cover is set; beforeStartSpeedDating
                // clears it, so a cover must be chosen again for each session.
                if (beforeCover.tag == null) {
                    ToastUtils.showToast(R.string.start_speed_dating_no_cover_hint)
                    return@onClick
                }
                if (AVChatStatusManager.isIdle) {
                    // The change-coins button is disabled as soon as speed dating starts from
                    // idle.
                    changeChatCoinsButton.isEnabled = false
                    startSpeedDating()
                    ChannelLibrary.trackingEvent("startSpeedDating", "开播")
                }
            }
        }
        (userInfoLayout.layoutParams as ConstraintLayout.LayoutParams).topMargin =
            ScreenUtil.statusBarHeight + ScreenUtil.dp2px(16)


        ImageLoader.displayAnimatedWebp(this, R.drawable.lw_6s, giftButton)
        ImageLoader.displayAnimatedWebp(this, R.drawable.loading06s, loading)

        with(closeButton) {
            onClick {
                onCloseButtonClicked()
            }
        }

        with(rechargeButton) {
            onClick {
                showRechargeDialog(null)
            }
        }
        with(maskButton) {
            //控制点击遮罩后,文字描述与遮罩按钮的对齐
            post {
                val location = IntArray(2)
                maskButton.getLocationOnScreen(location)
                // Sizes the male hint from the button's on-screen position after layout. Example:
                // button left at 500 px, width 100 px, 16 dp = 48 px gives (500 + 50 − 48) × 2 =
                // 1004 px.
                firstCallMaleHint.layoutParams.width = (location[0] + width / 2 -
                        ScreenUtil.dp2px(16)) * 2
            }
            onClick {
                // For gender 1 the button toggles the user's own mask on the server; for others it
                // toggles hiding the partner's video.
                if (PreferencesManager.userGender == 1) {
                    openOrCloseMask(!it.isSelected)
                } else {
                    openOrCloseRemoteStream(!it.isSelected)
                }
            }
        }
        answerCallMaskLayout.onClick {
            // Only acts for gender 1; incomingTelegram also shows this layout only for that
            // gender.
            if (PreferencesManager.userGender == 1) {
                openOrCloseMask(!it.isSelected)
            }
        }

        voiceButton.onClick {
            // Selected means muted. The new state goes to the service and the effects fragment
            // before the flag flips: unselected gives mute(true), then the button becomes
            // selected.
            avChatService.mute(!it.isSelected)
            avChatEffectFragment.mute(!it.isSelected)
            it.isSelected = !it.isSelected
        }
        micButton.onClick {
            avChatService.micOff(!it.isSelected)
            it.isSelected = !it.isSelected
        }

        giftButton.onClick {
            giftDialog.show()
        }

        ImageLoader.displayAnimatedWebp(this, R.drawable.answer, answerCallButton)
        answerCallButton.onClick(AnswerCallClickListener(this))
        rejectCallButton.onClick {
            // For an auto-pop call the server-side auto chat is cancelled with type 2 first;
            // notAnswer(true) then sends the regular refusal as well.
            if (autoPopLivePlayUrl.isNotEmpty()) {
                AutoPopVideoChatManager.cancelAutoChatTo()
                post("coin/pop-chat-cancel")
                    .addParam("type", 2)
                    .addParam("to_uid", remoteUid)
                    .start()
            }
            notAnswer(true)
        }

        with(localPreviewLayout) {
            onClick {
                // Tapping the small preview enlarges it. isBigPreviewLocal tells which preview is
                // small, and switchBigPreviewLayout does nothing outside a chat.
                if (!isBigPreviewLocal()) {
                    switchBigPreviewLayout(this)
                }
            }
        }
        with(remotePreviewLayout) {
            onClick {
                if (isBigPreviewLocal()) {
                    switchBigPreviewLayout(this)
                }
            }
        }

        roomUserList.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        roomUserList.addItemDecoration(RoomUserListItemDecoration())
        roomUserList.adapter = RoomUserListAdapter(this, roomUserListDatas)

        //美颜按钮响应

        with(beforeBeautyButton) {

            // The WT beauty manager wins when both exist; with neither set, the tap does nothing.
            onClick {
                if (wtBeautySDKManager != null) {
                    settingBeauty(it.id)
                } else if (txBeautySDKManager != null) {
                    settingTXBeauty(it.id)
                }

            }
        }


        changeChatCoinsButton.onClick(ChangeChatCoinsClickListener(this))

        moreDialog = MoreDialog(this, View.OnClickListener {
            when (it.id) {
                R.id.makeupButton -> {
                    if (wtBeautySDKManager != null) {
                        settingBeauty(it.id)
                    } else if (txBeautySDKManager != null) {
                        settingTXBeauty(it.id)
                    }

                }
                R.id.switchCameraButton -> {
                    avChatService.switchCamera()
                }
                R.id.hdModeButton -> {
                    // The HD button's selected state comes from setHDModeButtonSelected, so a tap
                    // asks for the opposite of what is shown.
                    switchHdMode(!it.isSelected)
                }
                else -> {
                }
            }
        })
        with(moreButton) {
            onClick {
                moreDialog.show()
            }
        }
        with(userAgreement) {
            onClick {
                val userAgreement = getString(R.string.user_agreement)
                // The path is relative; WebViewActivity receives it as the "url" extra.
                toWebViewActivity("user/agreement?type=service", userAgreement)
            }
        }
        with(privacyAgreement) {
            onClick {
                val privacyAgreement = getString(R.string.privacy_agreement)
                toWebViewActivity("user/agreement?type=privacy", privacyAgreement)
            }
        }
        (minimizeButton.layoutParams as ConstraintLayout.LayoutParams).topMargin =
            ScreenUtil.statusBarHeight + ScreenUtil.dp2px(16)
        minimizeButton.onClick {
            AVChatManager.setMinimized(true)
            moveTaskToBack(true)
            // A visible unread prompt means chat messages arrived during the call. MainActivity is
            // then brought up on its message tab, and the prompt is cleared either way.
            if (unreadChatMsgPrompt.alpha != 0f) {
                ActivityList.findActivity(MainActivity::class.java.name)
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        (it[0] as MainActivity).switchToTab(R.id.msgTab)
                    }
                ActivityList.showActivity(MainActivity::class.java)
            }
            unreadChatMsgPrompt.alpha = 0f
        }
        PressEffectUtil.addPressEffect(
            backButton,
            avatar,
            userAgreement,
            privacyAgreement,
            beforeCoverLayout,
            startSpeedDatingButton,
            beforeBeautyButton,
            beforeSwitchCameraButton,
            closeButton,
            moreButton,
            maskButton,
            voiceButton,
            micButton,
            giftButton,
            answerCallButton,
            rejectCallButton,
            rechargeButton,
            changeChatCoinsButton,
            minimizeButton,
            answerCallMaskLayout
        )

        // commitAllowingStateLoss does not throw if the activity state was already saved.
        supportFragmentManager.beginTransaction()
            .add(R.id.avChatContentLayout, userRecommendFragment)
            .add(R.id.avChatContentLayout, bestAreaFragment)
            .add(R.id.avChatContentLayout, avChatEffectFragment)
            .commitAllowingStateLoss()
    }

    private fun initAVChatService() {
        // The TX beauty manager is built on the shared TRTCCloud instance's beauty manager, the
        // same instance the call service is expected to use.
        txBeautySDKManager = TXBeautySDKManager.create(this, TRTCCloud.sharedInstance(this).beautyManager, "avChat")
        avChatService = TRTCAVChatService(this, wtBeautySDKManager)
        avChatService.setPreviewLayouts(findViewById<FrameLayout>(R.id.localPreview), findViewById<FrameLayout>(R.id.remotePreview))
        avChatService.setListener(object : IAVChatService.Listener {
            override fun onLocalPreviewSuccess() {
                findViewById<ImageView>(R.id.localPreviewPlaceholder).animate().cancel()
                findViewById<ImageView>(R.id.localPreviewPlaceholder).animate().alpha(0f).setDuration(200).setInterpolator(animationInterpolator).start()
            }

            override fun onRemotePreviewSuccess() {
                // Once the remote video plays, datingIn no longer paints the dating cover over it.
                playingRemoteStream = true

                findViewById<ImageView>(R.id.remotePreviewPlaceholder).animate().cancel()
                findViewById<ImageView>(R.id.remotePreviewPlaceholder).animate().alpha(0f).setDuration(200).setInterpolator(animationInterpolator).start()

                findViewById<ImageView>(R.id.remoteCover).animate().cancel()
                findViewById<ImageView>(R.id.remoteCover).animate().alpha(0f).setDuration(200).setInterpolator(animationInterpolator).start()
            }

            override fun onCallFailed() {
                ToastUtils.showToast(R.string.speed_dating_failed)
                // A failed call shows a toast and ends in a full reset, not in a return to speed
                // dating.
                hideAndResetAllStates()
            }
        })
        // WT takes precedence here as in the beauty buttons; only the TX branch builds a settings
        // dialog.
        if (wtBeautySDKManager != null) {
            WTBeautyExtraModulesManager.getExtraModules { _, _ -> }
        } else if (txBeautySDKManager != null) {
            initTXBeautySettingDialog()
        }
    }

    private fun initTXBeautySettingDialog() {
        TXBeautyExtraModulesManager.getExtraModules(this) { loaded ->
            if (loaded) txBeautySettingsDialog = txBeautySDKManager?.createConfigDialog()
        }
    }

    private fun initClearModeGestureDetector() {
        // state 0: gesture down, 1: gesture up, 2: moving
        clearModeGestureDetector = ClearModeGestureDetector(this) { state, value ->
            when (state) {
                0 -> {
                    initTx = findViewById<ConstraintLayout>(R.id.actionLayout).translationX
                }
                1 -> {
                    // On release, a swipe shorter than 32% of the screen width snaps back to
                    // initTx. A longer one slides fully off in the swipe direction when it started
                    // at 0, or back to 0 when it started off screen. Example: width 1080, limit
                    // 345.6; +400 from 0 goes to 1080, and +200 returns to 0.
                    val tx = if (abs(value) < this@AVChatActivity.resources.displayMetrics.widthPixels * 0.32f) {
                        initTx
                    } else {
                        if (value > 0) {
                            if (initTx == 0f) {
                                this@AVChatActivity.resources.displayMetrics.widthPixels.toFloat()
                            } else 0f
                        } else {
                            if (initTx == 0f) {
                                -this@AVChatActivity.resources.displayMetrics.widthPixels.toFloat()
                            } else 0f
                        }
                    }
                    // The slide starts from userInfoLayout's current offset, which moving keeps
                    // equal to actionLayout's.
                    playClearModeAnimate(findViewById<ConstraintLayout>(R.id.userInfoLayout).translationX, tx)
                }
                2 -> {
                    // Further dragging is ignored once actionLayout is fully off screen in the
                    // drag direction, which keeps the offset within one screen width.
                    if (value > 0 && findViewById<ConstraintLayout>(R.id.actionLayout).translationX >= this@AVChatActivity.resources.displayMetrics.widthPixels) {
                        return@ClearModeGestureDetector
                    }
                    if (value < 0 && findViewById<ConstraintLayout>(R.id.actionLayout).translationX <= -this@AVChatActivity.resources.displayMetrics.widthPixels) {
                        return@ClearModeGestureDetector
                    }
                    // Example: initTx −1080 and a drag of +300 puts both layouts at −780.
                    val realValue = initTx + value
                    findViewById<ConstraintLayout>(R.id.userInfoLayout).translationX = realValue
                    findViewById<ConstraintLayout>(R.id.actionLayout).translationX = realValue
                }
            }
        }
    }

    /**
     * Runs for 200 ms and moves both layouts on each frame; onAnimationEnd clears the flag, so
     * dispatchTouchEvent hands touches to the detector again.
     */
    private fun playClearModeAnimate(from: Float, to: Float) {
        playingClearModeAnimate = true

        ValueAnimator.ofFloat(from, to).run {
            duration = 200
            addUpdateListener {
                val value = it.animatedValue as Float
                findViewById<ConstraintLayout>(R.id.userInfoLayout).translationX = value
                findViewById<ConstraintLayout>(R.id.actionLayout).translationX = value
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    playingClearModeAnimate = false
                }
            })
            start()
        }
    }

    fun beforeStartSpeedDating() {
        // Prepares the own-room preview before speed dating: dialogs close, the state becomes
        // BEFORE_SPEED_DATING and IDLE, the partner and cover are cleared, and answer becomes 1.
        closeShowingDialogs()

        AVChatStatusManager.speedDatingStatus = AVChatStatusManager.SpeedDatingStatus.BEFORE_SPEED_DATING
        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE

        AVChatManager.cleanChatToUid()

        remoteUid = 0
        answer = 1
        datingInfo = null

        resetAllViewStatus()

        findViewById<ConstraintLayout>(R.id.actionLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.answerCallLayout).visibility = View.GONE
        findViewById<CardView>(R.id.localPreviewLayout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.beforeSpeedDatingLayout).visibility = View.VISIBLE

        findViewById<RoundImageView>(R.id.beforeCover).tag = null
        findViewById<RoundImageView>(R.id.beforeCover).setImageBitmap(null)

        giftDialog.refreshData()

        playingRemoteStream = false

        // Leaves the SDK room only when roomId names someone else's room; then roomId becomes the
        // own uid and the room is entered again.
        if (roomId != 0 && roomId != PreferencesManager.uid) {
            avChatService.hangUp()
        }
        roomId = PreferencesManager.uid

        findViewById<TextView>(R.id.changeChatCoinsButton).setText(R.string._chat_coins)

        // BeforeStartSpeedDatingAction runs after avChatService.call; if no SDK config can be had,
        // sdkRoomIn reverts instead.
        sdkRoomIn(callback = BeforeStartSpeedDatingAction(this))
    }

    private fun startSpeedDating() {
        closeShowingDialogs()

        // The login device status is checked first, and StartSpeedDatingInOwnRoomAction runs only
        // through that callback.
        val action = StartSpeedDatingDeviceStatusCallback(this, StartSpeedDatingInOwnRoomAction(this))
        playingRemoteStream = false
        UserHelper.getLoginDeviceStatus(this, action)
    }

    fun revertSpeedDatingOrHideAndResetAllStates() {
        // Chooses where a finished or failed call leads: the pre-speed-dating screen, a new
        // speed-dating round, or a full reset when no speed-dating state is set.
        when (AVChatStatusManager.speedDatingStatus) {
            AVChatStatusManager.SpeedDatingStatus.BEFORE_SPEED_DATING -> {
                beforeStartSpeedDating()
            }
            AVChatStatusManager.SpeedDatingStatus.SPEED_DATING -> {
                startSpeedDating()
            }
            else -> {
                hideAndResetAllStates()
            }
        }
    }

    fun stopSpeedDating() {
        // Leaves speed dating but keeps the SDK room and speedDatingStatus. It stops the CDN push,
        // sets IDLE, tells listeners the dating room is now 0, ends dating on the server and
        // unsubscribes the room topics.
        bestAreaFragment.onStopSpeedDating()
        userRecommendFragment.onStopSpeedDating()

        avChatService.stopPublishCDNStream()

        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE

        findViewById<ConstraintLayout>(R.id.roomUserListLayout).visibility = View.GONE

        AVChatManager.setOnResumeListener(null)

        MsgCenter.sendIntent(Intent("speedDatingChanged").putExtra("datingRoomId", 0))

        post(this, "room/end-dating").start()

        if (datingInfo != null) {
            MsgCenter.unSubscribe(*datingInfo!!.topics.toTypedArray())
        }

        datingInfo = null
    }

    fun call(toUid: Int, isDating: Int, roomId: Int, retryTime: Long) {
        // Sets up the outgoing call: partner and answer 0, then views reset, then speed dating
        // stopped, then the CALLING state.
        remoteUid = toUid
        answer = 0

        resetAllViewStatus()

        // stopSpeedDating sets IDLE, so it must come before CALLING is set.
        if (AVChatStatusManager.isSpeedDating) {
            stopSpeedDating()
        }

        AVChatStatusManager.status = AVChatStatusManager.Status.CALLING

        findViewById<ConstraintLayout>(R.id.beforeSpeedDatingLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.answerCallLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.actionLayout).visibility = View.VISIBLE
        findViewById<CardView>(R.id.localPreviewLayout).visibility = View.VISIBLE

        findViewById<TextView>(R.id.waitHint).setText(R.string.waiting_answer_hint)
        findViewById<TextView>(R.id.waitHint).setTextColor(ContextCompat.getColor(this, R.color.primaryTextColor))

        // The minimize button sits 12 dp right and 60 dp down, the same offset onChatStarted uses.
        findViewById<ConstraintLayout>(R.id.minimizeButton).translationX = ScreenUtil.dp2px(12).toFloat()
        findViewById<ConstraintLayout>(R.id.minimizeButton).translationY = ScreenUtil.dp2px(60).toFloat()
        findViewById<ConstraintLayout>(R.id.minimizeButton).visibility = View.VISIBLE

        // Gender 2 gets the remote-stream icon for the toggle in openOrCloseRemoteStream; every
        // other value gets the mask icon.
        findViewById<ImageView>(R.id.maskButton).setImageResource(if (PreferencesManager.userGender == 2) {
            R.drawable.icon_remote_stream
        } else {
            R.drawable.icon_live_mask
        })
        giftDialog.refreshData()

        playingRemoteStream = false

        // Only with no speed-dating state does the call create a room: roomId comes from the
        // intent and CallAction runs after the SDK room is entered, through CallRetry. Otherwise
        // the own room is already entered, the roomId argument is unused, and CallAction runs at
        // once.
        val createRoom = AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.NONE

        val action = CallAction(this)
        if (createRoom) {
            this.roomId = roomId
            sdkRoomIn(createRoom, CallRetry(action))
        } else {
            action()
        }

        // retry the call after the given delay until it is answered
        handler.removeMessages(201)
        // Removing the earlier message first leaves at most one pending chatTo; obtainMessage
        // stores toUid in arg1 and isDating in arg2.
        handler.sendMessageDelayed(handler.obtainMessage(201, toUid, isDating), retryTime)
    }
    private fun chatTo(uid: Int, isDating: Int, aiReversed: Int) {
        // Returns when the call was answered, cancelled or reset before the delay ran out. The
        // request always uses video type and new = 0, and ChatToResponseHandler takes the answer.
        if (!AVChatStatusManager.isCalling) return
        post(this, "coin/chat-to")
            .addParam("type", "video")
            .addParam("to_uid", uid)
            .addParam("new", 0)
            .addParam("is_dating", isDating)
            .start(ChatToResponseHandler(this))
    }

    private fun requestUserInfo(toUid: Int) {
        post(this, "user/info").addParam("uid", toUid)
                .addParam("infos", Apis.getApiUserInfo("avatar", "nickname", "gender", "age", "country"))
                .start(User::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Drops the result when the partner changed while the request was running.
                        if (this@AVChatActivity.remoteUid == toUid) {
                            setDisplayUserInfo(toUid, it.avatar, it.nickname, it.gender, it.age, it.country)
                        }
                    }
                }
    }

    private fun incomingTelegram(to: ChatTo) {
        // Ringing screen: own preview hidden, the answer layout shown, the mask switch for gender
        // 1 and the announcement hint for gender 2. The partner's mask appears when the payload's
        // maggiskState is non-zero.
        roomId = to.data.roomId
        remoteUid = to.uid
        answer = 1

        resetAllViewStatus()

        findViewById<ConstraintLayout>(R.id.actionLayout).visibility = View.GONE
        findViewById<CardView>(R.id.localPreviewLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.beforeSpeedDatingLayout).visibility = View.GONE

        findViewById<ConstraintLayout>(R.id.answerCallLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.answerCallMaskLayout).visibility = if (PreferencesManager.userGender == 1) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.answerCallAnnHintView).visibility = if (PreferencesManager.userGender == 2) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.waitHint).setText(R.string.incoming_hint)
        findViewById<TextView>(R.id.waitHint).setTextColor(ContextCompat.getColor(this, R.color.primaryTextColor))

        findViewById<ImageView>(R.id.remoteMask).visibility = if (to.data.maggiskState != 0) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.maskButton).setImageResource(if (PreferencesManager.userGender == 2) R.drawable.icon_remote_stream else R.drawable.icon_live_mask)

        giftDialog.refreshData()

        playingRemoteStream = false

        // Leaves the own pre-speed-dating room before the caller's room is entered.
        if (AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.BEFORE_SPEED_DATING) {
            avChatService.hangUp()
        }

        // 进入SDK房间
        sdkRoomIn(true) {
            // The caller's room is entered on both the SDK and the server side while still
            // ringing; a failure in either sends answerCallFailed and reverts.
            datingIn(true, incomingTelegramDatingCallback())
        }
    }

    /**
     * Incoming side: shows annHint once datingIn(true) has entered the caller's room, as CallAction
     * does on the outgoing side.
     */
    private fun incomingTelegramDatingCallback(): (RoomDatingIn) -> Unit = {
        annHint.visibility = View.VISIBLE
    }

    private fun incomingTelegramFromAutoPop(to: ChatTo) {
        // No SDK room is entered here; the caller's live stream is previewed while ringing, and
        // the status stays INCOMING as parseIntent set it.
        autoPopLivePlayUrl = to.data.livePlayUrl!!
        roomId = to.data.roomId
        remoteUid = to.uid

        resetAllViewStatus()
        setDisplayUserInfo(to.uid, to.data.avatar, to.data.nickname, to.data.gender, to.data.age, to.data.country)

        val itemView = TXCloudVideoView(this)
        // Inserted at index 1 of remotePreviewLayout, with the player kept in the view's tag.
        // notAnswer and remoteUserCanceledCall look for child 1 to stop it, so the index and the
        // tag must stay in step.
        findViewById<CardView>(R.id.remotePreviewLayout).addView(itemView, 1)

        val livePlayer = TXLivePlayer(this)
        livePlayer.setPlayerView(itemView)
        livePlayer.enableHardwareDecode(true)
        // Setting the minimum and maximum auto-adjust cache time to 1 s pins the player's buffer
        // at one second.
        livePlayer.setConfig(TXLivePlayConfig().also {
            it.setAutoAdjustCacheTime(true)
            it.setMinAutoAdjustCacheTime(1f)
            it.setMaxAutoAdjustCacheTime(1f)
        })
        // The preview plays without sound while the call is ringing.
        livePlayer.setMute(true)
        // play type: 0 for rtmp:// urls, 1 otherwise
        livePlayer.startPlay(to.data.livePlayUrl, if (to.data.livePlayUrl!!.startsWith("rtmp://", true)) 0 else 1)
        itemView.tag = livePlayer

        findViewById<ConstraintLayout>(R.id.actionLayout).visibility = View.GONE
        findViewById<CardView>(R.id.localPreviewLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.beforeSpeedDatingLayout).visibility = View.GONE

        findViewById<ConstraintLayout>(R.id.answerCallLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.answerCallMaskLayout).visibility = if (PreferencesManager.userGender == 1) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.answerCallAnnHintView).visibility = if (PreferencesManager.userGender == 2) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.waitHint).setText(R.string.incoming_hint)
        findViewById<TextView>(R.id.waitHint).setTextColor(ContextCompat.getColor(this, R.color.primaryTextColor))

        findViewById<ImageView>(R.id.remoteMask).visibility = if (to.data.maggiskState != 0) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds the waiting screen for a call given by the intent and enters its room. The LOCKING
     * status from parseIntent stays until AVChatActivityRestoreCallback moves it on.
     */
    private fun restoreCall(roomId: Int, toUid: Int, anwser: Int) {
        this.roomId = roomId
        this.remoteUid = toUid
        this.answer = anwser

        resetAllViewStatus()

        findViewById<ConstraintLayout>(R.id.beforeSpeedDatingLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.answerCallLayout).visibility = View.GONE

        findViewById<ConstraintLayout>(R.id.actionLayout).visibility = View.VISIBLE

        findViewById<CardView>(R.id.localPreviewLayout).visibility = View.VISIBLE

        findViewById<TextView>(R.id.waitHint).setText(R.string.waiting_answer_hint)
        findViewById<TextView>(R.id.waitHint).setTextColor(ContextCompat.getColor(this, R.color.primaryTextColor))

        findViewById<ImageView>(R.id.maskButton).setImageResource(if (PreferencesManager.userGender == 2) R.drawable.icon_remote_stream else R.drawable.icon_live_mask)

        giftDialog.refreshData()

        playingRemoteStream = false

        // 进入SDK房间
        sdkRoomIn(true, AVChatActivityRestoreCallback(this))
    }

    /**
     * Two independent requests start here: the SDK config, which leads to avChatService.call and
     * then the callback, and for gender 1 the own magisk_state. They can finish in either order.
     */
    internal fun sdkRoomIn(fromIncomingTelegram: Boolean = false, callback: () -> Unit) {
        val uid = PreferencesManager.uid
        getSDKConfig {
            if (it != null) {
                avChatService.call(roomId, uid, it.tlsSign, it.streamId, it.livePushPrefix, it.livePushSuffix)
                callback()
            } else {
                // Only the answering side tells listeners that answering failed; every caller then
                // returns to speed dating or resets.
                if (fromIncomingTelegram) {
                    MsgCenter.sendIntent(Intent("answerCallFailed").putExtra("uid", remoteUid))
                }
                revertSpeedDatingOrHideAndResetAllStates()
            }
        }

        if (PreferencesManager.userGender == 1) {
            post(this, "user/info").addParam("uid", uid).addParam("infos", Apis.getApiUserInfo("magisk_state")).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Syncs the mask button, the local mask overlay and the ringing mask switch
                    // with the stored state; a failed request leaves them as they were.
                    if (JSONObject(it.value).optInt("magisk_state", 0) != 0) {
                        findViewById<ImageView>(R.id.maskButton).isSelected = true
                        findViewById<ImageView>(R.id.localMask).visibility = View.VISIBLE
                        switchAnswerMask(true)
                    } else {
                        findViewById<ImageView>(R.id.maskButton).isSelected = false
                        findViewById<ImageView>(R.id.localMask).visibility = View.GONE
                        switchAnswerMask(false)
                    }
                }
            }
        }
    }

    private fun getSDKConfig(callback: (TRTCSDKConfig?) -> Unit) {
        val c = PreferencesManager.getTRTCSDKConfig()
        // A stored config is reused only when it belongs to the current uid, so after a change of
        // account the config is fetched again.
        if (c != null && c.uid == PreferencesManager.uid) {
            callback(c)
            return
        }
        post(this, "user/info").addParam("uid", PreferencesManager.uid)
                .addParam("infos", Apis.getApiUserInfo("tls_sign", "stream_id", "live_push_prefix", "live_push_suffix", "uid"))
                .start(TRTCSDKConfig::class.java, sdkConfigCallback(callback))
    }

    /**
     * Keeps a fetched TRTC config for the next calls of the same uid and hands it on; a failed
     * request hands on null.
     */
    private fun sdkConfigCallback(callback: (TRTCSDKConfig?) -> Unit): (TRTCSDKConfig) -> Unit = {
        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
            // Stores the fetched config, so the next sdkRoomIn for the same uid skips the request.
            PreferencesManager.editConfig().setTRTCSDKConfig(it).apply()
            callback(it)
        } else {
            callback(null)
        }
    }

    internal fun datingIn(
            fromIncomingTelegram: Boolean = false, callback: ((RoomDatingIn) -> Unit)
    ) {
        // Joins the server side of roomId. On success it keeps the room data, subscribes its
        // topics and shows the room owner.
        post("room/dating-in").addParam("id", roomId)
                .start(RoomDatingIn::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        datingInfo = it
                        // These subscriptions end in stopSpeedDating and hideAndResetAllStates
                        // through datingInfo.topics.
                        MsgCenter.subscribe(*(it.topics.toTypedArray()))
                        // Shows the room owner first, with roomId as the uid. When the partner is
                        // someone else, requestUserInfo replaces this with the partner's data.
                        setDisplayUserInfo(
                                roomId, it.avatar, it.nickname, it.gender, it.age, it.country
                        )
                        annHint.text = it.datingAnn
                        annHint.visibility = View.VISIBLE
                        answerCallAnnHintView.text = it.datingAnn
                        if (!playingRemoteStream) {
                            // Uses the dating cover, or the avatar when the cover is empty; it is
                            // skipped once the remote video already plays, so the image does not
                            // cover it.
                            ImageLoader.displayImage(
                                    this, if (it.datingCover.isEmpty()) it.avatar else it.datingCover,
                                    remoteCover
                            )
                        }
                        if (remoteUid != 0 && roomId != remoteUid) {
                            requestUserInfo(remoteUid)
                        }
                        callback(it)
                    } else {
                        if (fromIncomingTelegram) {
                            MsgCenter.sendIntent(
                                    Intent("answerCallFailed").putExtra("uid", remoteUid)
                            )
                        }
                        revertSpeedDatingOrHideAndResetAllStates()
                    }
                }
    }

    internal fun chatStart(toUid: Int, callback: ((BaseResponseEntity) -> Unit)) {
        // Puts the clear-mode layouts back first, so a new chat starts with its controls on
        // screen.
        resetClearMode()
        post("coin/chat-start").addParam("answer", answer).addParam("type", "video")
                .addParam("to_uid", toUid).start {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Only a successful start switches to the chat; the callback gets the
                        // response either way.
                        onChatStarted(toUid, false)
                    }
                    callback(it)
                }
    }

    internal fun onChatStarted(toUid: Int, delayChatInCheck: Boolean = false) {
        // CHATTING is set first; dispatchTouchEvent, switchBigPreviewLayout and switchHdMode all
        // depend on it.
        AVChatStatusManager.status = AVChatStatusManager.Status.CHATTING
        startChatInCheck(toUid, delayChatInCheck)

        avChatService.startRemotePreview(toUid)

        // Mute and mic states chosen on the waiting screen carry over into the chat.
        val isCloseMic = voiceButton.isSelected
        avChatService.mute(isCloseMic)
        avChatService.micOff(micButton.isSelected)

        // The remote preview goes full size at once with elevation 0, which isBigPreviewLocal
        // reads as remote big, and the local preview shrinks with an animation.
        zoomPreviewLayout(
                remotePreviewLayout, remotePreview, zoomOut = false, animate = false
        )
        remotePreviewLayout.elevation = 0f
        zoomPreviewLayout(
                localPreviewLayout, localPreview, zoomOut = true, animate = true
        )

        giftButton.visibility = View.VISIBLE
        minimizeButton.translationX = ScreenUtil.dp2px(12).toFloat()
        minimizeButton.translationY = ScreenUtil.dp2px(60).toFloat()
        minimizeButton.visibility = View.VISIBLE
        avChatEffectFragment.onChatStarted(toUid, isCloseMic)

        AVChatManager.moveToFrontTask(this)
        // While chatting, a resume callback with false posts coin/kill-notice; onChatEnded and
        // stopSpeedDating remove this listener.
        AVChatManager.setOnResumeListener {
            if (!it) {
                post("coin/kill-notice").start()
            }
        }
        if (PreferencesManager.userGender == 1) {
            // 男用户开始视频聊天
            ChannelLibrary.trackingEvent("videoChattingMale", "接通(男)")
        } else {
            // 女用户开始视频聊天
            ChannelLibrary.trackingEvent("videoChattingFemale", "接通(女)")
        }
    }

    internal fun onChatEnded(toUid: Int) {
        // Tells other screens the chat with remoteUid ended before the state is torn down.
        MsgCenter.sendIntent(Intent("chatHangUp").putExtra("uid", remoteUid))
        checkChatInJob?.cancel()
        isHDMode = false
        avChatService.stopRemotePreview(toUid)
        avChatService.mute(true)
        // Both setHDMode variants are turned off so no HD setting carries into the next chat.
        avChatService.setHDMode(false, false)
        avChatService.setHDMode(true, false)
        avChatEffectFragment.onChatEnded()

        zoomPreviewLayout(remotePreviewLayout, remotePreview, zoomOut = false, animate = false)
        remotePreviewLayout.elevation = 0f
        zoomPreviewLayout(localPreviewLayout, localPreview, zoomOut = false, animate = true)

        // IDLE is set before the revert, which then chooses the next screen from speedDatingStatus
        // alone.
        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE
        revertSpeedDatingOrHideAndResetAllStates()

        AVChatManager.floatingWindowAvatar = PreferencesManager.userAvatar
        AVChatManager.setOnResumeListener(null)
    }

    private fun remoteUserCanceledCall() {
        // Child 1 is the live-stream preview of an auto-pop call; plain incoming calls have no
        // TXLivePlayer tag there, so nothing is stopped.
        val playView = remotePreviewLayout.getChildAt(1)
        (playView?.tag as? TXLivePlayer)?.let {
            it.stopPlay(true)
            remotePreviewLayout.removeView(playView)
        }
        answerCallLayout.visibility = View.GONE
        ToastUtils.showToast(R.string.canceled_call)
        revertSpeedDatingOrHideAndResetAllStates()
    }

    private fun remoteUserRefuse(refusedMessage: String) {
        // The refusal text is shown in the prompt colour, and LOCKING for 3 s makes the close
        // button ignore taps and keeps other flows from seeing idle. The revert runs after the
        // delay.
        waitHint.setTextColor(ContextCompat.getColor(this, R.color.promptColor))
        waitHint.text = refusedMessage
        AVChatStatusManager.status = AVChatStatusManager.Status.LOCKING
        waitHint.postDelayed({
            AVChatStatusManager.status = AVChatStatusManager.Status.IDLE
            revertSpeedDatingOrHideAndResetAllStates()
        }, 3000L)
    }

    private fun startChatInCheck(toUid: Int, delayChatInCheck: Boolean) {
        // Any earlier check is cancelled, so only one runs. The two-argument startChatInCheck
        // takes its parameters in reverse order.
        checkChatInJob?.cancel()
        checkChatInJob = launchWithMainDispatcher {
            startChatInCheck(delayChatInCheck, toUid)
        }
    }

    private fun answerOfSpeedDatingMode(to: ChatTo) {
        answer = 1
        remoteUid = to.uid
        val innerAnswer = AnswerOfSpeedDatingModeAction(this, to)
        // Answers directly during speed dating. When the caller's room differs from the current
        // one, it hangs up, switches rooms and answers through AnswerOfSpeedDatingModeRetry after
        // entering; in the same room it answers in place.
        if (roomId != to.data.roomId) {
            avChatService.hangUp()
            roomId = to.data.roomId
            sdkRoomIn(true, AnswerOfSpeedDatingModeRetry(innerAnswer))
        } else {
            innerAnswer()
        }
    }

    private fun notAnswer(reject: Boolean) {
        // Stops and removes the auto-pop live preview when there is one.
        val playView = remotePreviewLayout.getChildAt(1)
        playView?.let {
            (playView.tag as TXLivePlayer).stopPlay(true)
            remotePreviewLayout.removeView(playView)
        }
        answerCallLayout.visibility = View.GONE
        // Only a real rejection tells other screens and posts coin/chat-refuse; the timeout path
        // from parseIntent action 5 just closes the ringing screen.
        if (reject) {
            MsgCenter.sendIntent(Intent("rejectIncomingTelegram").putExtra("uid", remoteUid))
            post("coin/chat-refuse").addParam("type", "video").addParam("to_uid", remoteUid)
                    .addParam("action", "chat").start()
        }
        revertSpeedDatingOrHideAndResetAllStates()
    }

    internal fun answerCall() {
        val innerAnswerCall = AnswerCallAction(this)
        // With permissions already granted, it answers at once. After a fresh grant the local
        // preview is restarted first, and a denial leaves the call ringing.
        if (AVChatManager.hasAVChatPermissions()) {
            innerAnswerCall()
        } else {
            AVChatManager.requestAVChatPermissions {
                if (it) {
                    avChatService.stopLocalPreview()
                    avChatService.startLocalPreview()
                    innerAnswerCall()
                }
            }
        }
    }

    private fun openOrCloseMask(isOpenMagisk: Boolean) {
        // The own mask changes on the server for this room. The overlay, button, toast and ringing
        // mask switch change only after a successful response.
        post("user/info").addParam("infos", Apis.getApiUserInfo("magisk_change"))
                .addParam("open_magisk", if (isOpenMagisk) 1 else 0).addParam("room_id", roomId)
                .start {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (isOpenMagisk) {
                            localMask.visibility = View.VISIBLE
                            ToastUtils.showToast(R.string.mask_mode_is_on)
                        } else {
                            localMask.visibility = View.GONE
                            ToastUtils.showToast(R.string.mask_mode_is_off)
                            // Turning the mask off also fades out the male first-video hint.
                            hideMaleFirstVideoHint()
                        }
                        maskButton.isSelected = isOpenMagisk
                        switchAnswerMask(isOpenMagisk)
                    }
                }
    }

    private fun switchAnswerMask(on: Boolean) {

        // The selected state, tint, icon and texts of the ringing mask switch all follow on;
        // resetAllViewStatus sets the same off values.
        findViewById<LinearLayout>(R.id.answerCallMaskLayout).isSelected = on
        if (on) {
            findViewById<LinearLayout>(R.id.answerCallMaskLayout).backgroundTintList = ColorTintUtil.getColorTintFromColor(Color.WHITE)
            findViewById<ImageView>(R.id.answerCallMaskIcon).setImageResource(R.drawable.ic_live_mask_answer_on)
            findViewById<TextView>(R.id.answerCallMaskView).text = getString(R.string.open_mask)
            findViewById<TextView>(R.id.answerCallMaskView).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        } else {
            findViewById<LinearLayout>(R.id.answerCallMaskLayout).backgroundTintList = ColorTintUtil.getColorTintFromColor(Color.parseColor("#4C333333"))
            findViewById<ImageView>(R.id.answerCallMaskIcon).setImageResource(R.drawable.ic_live_mask_answer_off)
            findViewById<TextView>(R.id.answerCallMaskView).text = getString(R.string.open_mask_hint)
            findViewById<TextView>(R.id.answerCallMaskView).setTextColor(ContextCompat.getColor(this, R.color.white))
        }
    }

    private fun openOrCloseRemoteStream(start: Boolean) {
        // Hiding the partner only works during a chat. Hiding is local: the remote mask is shown
        // with no request.
        if (!AVChatStatusManager.isChatting) {
            ToastUtils.showToast(R.string.close_remote_stream_hint1)
            return
        }
        if (start) {
            findViewById<ImageView>(R.id.remoteMask).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.maskButton).isSelected = true
            ToastUtils.showToast(R.string.close_remote_stream_hint2)
        } else {
            // Showing the partner again asks the server for the partner's own mask state. When it
            // is on, the mask stays visible and only the button is cleared.
            val remoteUid = remoteUid
            post("user/info")
                    .addParam("uid", remoteUid)
                    .addParam("infos", Apis.getApiUserInfo("magisk_state"))
                    .start { result ->
                        if (result.requestErrorCode === ErrorCode.NO_ERROR) {
                            // Ignore the result if the call partner changed meanwhile
                            if (remoteUid != this.remoteUid) return@start
                            val magiskState = JSONObject(result.value).optInt("magisk_state", 0)
                            if (magiskState != 0) {
                                findViewById<ImageView>(R.id.remoteMask).visibility = View.VISIBLE
                                ToastUtils.showToast(R.string.open_remote_stream_hint1)
                            } else {
                                findViewById<ImageView>(R.id.remoteMask).visibility = View.GONE
                                ToastUtils.showToast(R.string.open_remote_stream_hint2)
                            }
                            findViewById<ImageView>(R.id.maskButton).isSelected = false
                        }
                    }
        }
    }

    internal fun resetClearMode() {
        findViewById<ConstraintLayout>(R.id.actionLayout).translationX = 0f
        findViewById<ConstraintLayout>(R.id.userInfoLayout).translationX = 0f
    }

    /**
     * HD needs a running chat and a screen at least 720 px wide. Turning it on first passes
     * coin/check-service, then sends hd_mode = 1 to the partner, and is applied only after both
     * succeed; turning it off sends 0.
     */
    private fun switchHdMode(open: Boolean) {
        if (!AVChatStatusManager.isChatting) {
            ToastUtils.showToast(R.string.hd_mode_not_open_hint)
            return
        }
        val metrics = resources.displayMetrics
        if (metrics.widthPixels < 720) {
            ToastUtils.showToast(R.string.not_support_hd_mode_hint)
            return
        }
        if (open) {
            post("coin/check-service").addParam("type", "hd_mode")
                    .start(CheckService::class.java) { checkService: CheckService ->
                        if (checkService.requestErrorCode !== ErrorCode.NO_ERROR) {
                            return@start
                        }
                        post("coin/send-chat-data")
                                .addParam("uid", remoteUid)
                                .addParam("key", "hd_mode")
                                .addParam("value", "1")
                                .start { result ->
                                    if (result.requestErrorCode === ErrorCode.NO_ERROR) {
                                        isHDMode = true
                                        avChatService.setHDMode(true, true)
                                        moreDialog.setHDModeButtonSelected(true)
                                        ToastUtils.showToast(R.string.hd_mode_turned_on)
                                    }
                                }
                    }
        } else {
            post("coin/send-chat-data").addParam("uid", remoteUid)
                    .addParam("key", "hd_mode").addParam("value", 0).start { result ->
                        if (result.requestErrorCode === ErrorCode.NO_ERROR) {
                            isHDMode = false
                            avChatService.setHDMode(false, false)
                            moreDialog.setHDModeButtonSelected(false)
                            ToastUtils.showToast(R.string.hd_mode_turned_off)
                        }
                    }
        }
    }

    internal fun clearRechargeHintAnimation() {
        // Does nothing when the hint is already hidden; otherwise it fades out over 200 ms.
        if (findViewById<TextView>(R.id.noCoinsHint).alpha == 0f) {
            return
        }
        findViewById<TextView>(R.id.noCoinsHint).animate().cancel()
        findViewById<TextView>(R.id.noCoinsHint).animate().alpha(0f).setDuration(200).start()
    }

    internal fun startRechargeHintAnimation() {
        // The recharge hint is not shown over a visible male first-video hint, and it is skipped
        // when already fully shown.
        if (findViewById<ConstraintLayout>(R.id.firstCallMaleHint).visibility == View.VISIBLE && findViewById<ConstraintLayout>(R.id.firstCallMaleHint).alpha != 0f) {
            return
        }
        if (findViewById<TextView>(R.id.noCoinsHint).alpha == 1f) {
            return
        }
        findViewById<TextView>(R.id.noCoinsHint).animate().cancel()
        findViewById<TextView>(R.id.noCoinsHint).animate().alpha(1f).setDuration(200).start()
    }

    internal fun showFemaleFirstVideoHint() {
        // Shown once per session, until resetAllViewStatus sets it GONE. It also stops the male
        // hint's auto-hide timer.
        if (findViewById<TextView>(R.id.firstCallFemaleHint).visibility == View.VISIBLE) {
            return
        }
        autoHideMaleFirstVideoHintJob?.cancel()
        autoHideMaleFirstVideoHintJob = null
        findViewById<TextView>(R.id.firstCallFemaleHint).alpha = 0f
        findViewById<TextView>(R.id.firstCallFemaleHint).visibility = View.VISIBLE
        findViewById<TextView>(R.id.firstCallFemaleHint).animate().alpha(1f).setDuration(200).start()
    }

    internal fun showMaleFirstVideoHint() {
        // Returns while the hint is still VISIBLE, even faded to alpha 0, so it appears once until
        // resetAllViewStatus sets it GONE. Otherwise it fades in and hides itself after 10 s.
        if (findViewById<ConstraintLayout>(R.id.firstCallMaleHint).visibility == View.VISIBLE) {
            return
        }
        findViewById<ConstraintLayout>(R.id.firstCallMaleHint).alpha = 0f
        findViewById<ConstraintLayout>(R.id.firstCallMaleHint).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.firstCallMaleHint).animate().alpha(1f).setDuration(200).start()
        autoHideMaleFirstVideoHintJob?.cancel()
        autoHideMaleFirstVideoHintJob = AsyncTaskUtil.executeMainIntensiveTask {
            delay(10000)
            hideMaleFirstVideoHint()
            autoHideMaleFirstVideoHintJob = null
        }
    }

    private fun hideMaleFirstVideoHint() {
        if (findViewById<ConstraintLayout>(R.id.firstCallMaleHint).visibility == View.VISIBLE &&
                findViewById<ConstraintLayout>(R.id.firstCallMaleHint).alpha != 0f) {
            // Fades to alpha 0 but leaves the view VISIBLE; startRechargeHintAnimation treats
            // alpha 0 as hidden.
            findViewById<ConstraintLayout>(R.id.firstCallMaleHint).animate().alpha(0f).setDuration(200).start()
        }
    }

    private fun isBigPreviewLocal(): Boolean {
        // The remote layout has non-zero elevation only after switchBigPreviewLayout enlarged the
        // local one with a 2 dp elevation; onChatStarted and onChatEnded put it back to 0.
        return findViewById<CardView>(R.id.remotePreviewLayout).elevation != 0f
    }

    private fun settingTXBeauty(viewId: Int) {
        // With the dialog not loaded yet, only the loading toast shows, and the preview may still
        // be swapped below.
        if (txBeautySettingsDialog == null) {
            ToastUtils.showToast(R.string.loading_beauty_library)
        }
        txBeautySettingsDialog?.show()

        // During a chat, the makeup button enlarges the local preview so the effect can be seen,
        // and records that with revertBigPreview.
        if (viewId == R.id.makeupButton && AVChatStatusManager.isChatting && !isBigPreviewLocal()) {
            revertBigPreview = true
            switchBigPreviewLayout(findViewById(R.id.localPreviewLayout))
        }
    }

    private fun settingBeauty(viewId: Int) {
        if (wtBeautySettingsDialog == null) {
            // The toast says loading when the WT manager exists and unavailable when it does not;
            // nothing else happens.
            ToastUtils.showToast(if (wtBeautySDKManager != null) R.string.loading_beauty_library else R.string.beauty_unavailable)
            return
        }
        wtBeautySettingsDialog?.show()

        if (viewId == R.id.makeupButton && AVChatStatusManager.isChatting && !isBigPreviewLocal()) {
            revertBigPreview = true
            switchBigPreviewLayout(findViewById(R.id.localPreviewLayout))
        }
    }

    private fun onCloseButtonClicked() {
        closeDialog?.dismiss()
        val status = AVChatStatusManager.status
        val title: Int
        val message: Int
        // Chat, call and speed dating ask for confirmation, LOCKING ignores the tap, and any other
        // state resets at once.
        when (status) {
            AVChatStatusManager.Status.CHATTING -> {
                title = R.string.end_chat
                message = R.string.end_chat_hint
            }
            AVChatStatusManager.Status.CALLING -> {
                title = R.string.cancel_call
                message = R.string.cancel_call_hint
            }
            AVChatStatusManager.Status.SPEED_DATING -> {
                title = R.string.end_speed_dating
                message = R.string.end_speed_dating_dialog_message
            }
            AVChatStatusManager.Status.LOCKING -> {
                return
            }
            else -> {
                hideAndResetAllStates()
                return
            }
        }
        closeDialog = SelectDialog.Builder(this).setTitle(title).setMessage(message).setListener { which: Int, noPrompt: Boolean ->
            if (AVChatStatusManager.status == status) {
                AVChatActivityCloseCallback(this, status)(which, noPrompt)
            }
        }.build()
        closeDialog?.show()
    }

    fun setDisplayUserInfo(uid: Int, ava: String, nic: String, gen: Int, ag: Int, cou: String) {
        // The uid in the avatar's tag drives the avatar tap, and the avatar URL also becomes the
        // floating-window avatar.
        ImageLoader.displayImage(this, ava, findViewById<RoundImageView>(R.id.avatar), 168, 168)
        findViewById<RoundImageView>(R.id.avatar).tag = uid
        findViewById<RoundImageView>(R.id.avatar).contentDescription = ava
        findViewById<TextView>(R.id.nickname).text = nic
        findViewById<GenderView>(R.id.gender).setGenderAngAge(gen, ag)
        findViewById<TextView>(R.id.country).text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(cou))
        findViewById<ConstraintLayout>(R.id.userInfoLayout).visibility = View.VISIBLE
        AVChatManager.floatingWindowAvatar = ava
    }

    fun closeShowingDialogs() {
        if (giftDialog.isShowing) {
            giftDialog.dismiss()
        }
        if (moreDialog.isShowing) {
            moreDialog.dismiss()
        }
        if (wtBeautySettingsDialog != null && wtBeautySettingsDialog!!.isShowing) {
            wtBeautySettingsDialog!!.dismiss()
        }
        if (txBeautySettingsDialog != null && txBeautySettingsDialog!!.isShowing) {
            txBeautySettingsDialog!!.dismiss()
        }
        if (changeChatCoinsDialog != null && changeChatCoinsDialog!!.isShowing) {
            changeChatCoinsDialog!!.dismiss()
        }
        if (closeDialog != null && closeDialog!!.isShowing) {
            closeDialog!!.dismiss()
        }
        // A recharge dialog in the middle of a payment is left open
        if (rechargeDialog != null && !rechargeDialog!!.paying() && rechargeDialog!!.isShowing) {
            rechargeDialog!!.dismiss()
        }
        val adapter = findViewById<RecyclerView>(R.id.roomUserList).adapter as RoomUserListAdapter
        adapter.hideUserInfoCard()
    }

    private fun handleMsg(type: String, msg: JSONObject): Boolean {
        // While idle only chat_start is handled; every other type is ignored. View work in each
        // branch runs through launchWithMainDispatcher.
        if (AVChatStatusManager.isIdle && type != "chat_start") {
            return false
        }

        if ("chat_start" == type) {
            val uid = msg.optInt("uid", 0)
            launchWithMainDispatcher {
                handleChatStart(uid)
            }
        }

        if ("info" == type) {
            val data = msg.optJSONObject("data")
            // An info message without a data object ends handling here.
            val uid = data?.optInt("uid", 0) ?: return false
            // The remote user switched their mask mode on or off
            if (uid != PreferencesManager.uid && "open_magisk" == data.optString("key")) {
                launchWithMainDispatcher {
                    // When the user has hidden the partner with maskButton selected, the partner's
                    // change does not reveal the video. The toasts appear only while chatting or
                    // ringing.
                    if (!findViewById<ImageView>(R.id.maskButton).isSelected) {
                        if (data.optInt("value", 0) == 0) {
                            findViewById<ImageView>(R.id.remoteMask).visibility = View.GONE
                            if (AVChatStatusManager.isChatting || AVChatStatusManager.isIncoming){
                                ToastUtils.showToast(R.string.other_mask_mode_is_off)
                            }
                        } else {
                            findViewById<ImageView>(R.id.remoteMask).visibility = View.VISIBLE
                            if (AVChatStatusManager.isChatting || AVChatStatusManager.isIncoming){
                                ToastUtils.showToast(R.string.other_mask_mode_is_on)
                            }
                        }
                    }
                }
            }
        }

        if ("chat_end" == type) {
            val data = msg.optJSONObject("data")
            // A missing data object or text gives an empty hint, so no toast is shown and the chat
            // still ends.
            val hint = data?.optString("text") ?: ""
            launchWithMainDispatcher {
                if (hint.isNotEmpty()) {
                    ToastUtils.showToast(hint)
                }
                onChatEnded(remoteUid)
            }
        }

        if ("chat_refuse" == type) {
            launchWithMainDispatcher {
                val data = msg.optJSONObject("data")
                val hint = data?.optString("text") ?: ""
                remoteUserRefuse(hint)
            }
        }

        if ("chat_data" == type) {
            val data = msg.optJSONObject("data")
            // The partner's HD switch is applied without the check-service step and only on
            // screens at least 720 px wide.
            if ("hd_mode" == data?.optString("key")) {
                launchWithMainDispatcher {
                    // HD mode is only applied on screens at least 720 pixels wide
                    if (resources.displayMetrics.widthPixels >= 720) {
                        isHDMode = (data.optInt("value", 0) != 0)
                        avChatService.setHDMode(true, isHDMode)
                    }
                }
            }
        }
        return false
    }

    /**
     * The callee answered: an outgoing call to [uid] stops retrying and switches to the call.
     */
    private fun handleChatStart(uid: Int) {
        // Only an outgoing call to this partner switches to the chat; the pending chatTo retry is
        // removed first.
        if (AVChatStatusManager.isCalling && uid == remoteUid) {
            handler.removeMessages(MSG_WHAT_WAITING_CALL)
            onChatStarted(uid)
        }
    }

    private fun handleRoomUserListMsg(msg: JSONObject): Boolean {
        // Only room user lists that arrive while speed dating are handled.
        if (!AVChatStatusManager.isSpeedDating) {
            return false
        }
        val roomUserListData = JSONUtil.fromJSON<RoomUserList>(msg, RoomUserList::class.java)
        val uid = PreferencesManager.uid
        // Drops the own uid. Example: uids [me, 7, 9] give a count of "2" and two items.
        val temp = roomUserListData.data.filter { it.uid != uid }
        launchWithMainDispatcher {
            roomUserListDatas.clear()
            // The speed-dating check runs again inside the coroutine, because the state may change
            // before it runs.
            if (temp.isNotEmpty() && AVChatStatusManager.isSpeedDating) {
                findViewById<TextView>(R.id.viewCount).text = getString(R.string._view_count, temp.size.toString())
                roomUserListDatas.addAll(temp)
                findViewById<ConstraintLayout>(R.id.roomUserListLayout).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.roomUserListLayout).visibility = View.GONE
            }
            findViewById<RecyclerView>(R.id.roomUserList).adapter!!.notifyDataSetChanged()
        }
        return false
    }

    private fun onMultiLogin(msg: JSONObject): Boolean {
        val data = msg.optJSONObject("data")
        val deviceId = data?.optString("device_id") ?: ""
        // Logged in on another device
        if (deviceId != PreferencesManager.userLoginDeviceId) {
            hideAndResetAllStates()
        }
        return false
    }
    /**
     * Returns true only for a gift from the current remote user, so that message goes to the gift
     * effects alone. Every other message returns false, and while the call is not idle and not
     * minimized it also shows the unread prompt; the call goes on.
     */
    private fun handleChatMsg(msg: JSONObject): Boolean {
        if (AVChatStatusManager.isIdle) return false
        // Parses the message into ServerMsgBean to read the sender uid and data_type.
        val serverMsg = JSONUtil.fromJSON(msg.toString(), ServerMsgBean::class.java)
        if (serverMsg.uid == remoteUid && "gift" == serverMsg.data.data_type) {
            // 如果是礼物消息，礼物特效,返回true，表示不被所有其他被订阅消息观察者消费，只给礼物特效消费
            launchWithMainDispatcher {
                avChatService.onGiftMsg(msg)
                avChatEffectFragment.onGiftMsg(msg)
            }
            return true
        }
        // 如果是最小化的话 不用提示
        if (!AVChatManager.isMinimized()) {
            launchWithMainDispatcher {
                // 其他消息，都显示未读提示
                unreadChatMsgPrompt.alpha = 1f
                // 关闭所有对话框
                closeShowingDialogs()
            }
        }
        return false
    }

    // 缩放预览布局
    internal fun zoomPreviewLayout(
        preViewLayout: View,
        previewView: View,
        zoomOut: Boolean,
        animate: Boolean,
        callback: () -> Unit = {}
    ): Boolean {
        // Posts the resize to the layout's queue so it runs after pending layout work; it returns
        // post's result.
        return preViewLayout.post(
            AVChatActivityZoomPreviewLayoutRunnable(
                this,
                zoomOut,
                preViewLayout,
                animate,
                previewView,
                callback
            )
        )
    }

    private fun switchBigPreviewLayout(zoomInPreviewLayout: View) {
        // Works only during a chat. Both previews stop taking clicks and lose any running
        // animation before the swap starts.
        if (!AVChatStatusManager.isChatting) return
        val zoomOutPreviewLayout: View
        val zoomOutPreviewView: View
        val zoomInPreviewView: View
        val zoomedOutElevation: Float
        when (zoomInPreviewLayout) {
            localPreviewLayout -> {
                zoomInPreviewView = localPreview
                zoomOutPreviewLayout = remotePreviewLayout
                zoomOutPreviewView = remotePreview
                // Enlarging local gives the shrunken remote 2 dp, which isBigPreviewLocal reads as
                // local big; enlarging remote passes 0.
                zoomedOutElevation = ScreenUtil.dp2px(2).toFloat()
            }
            remotePreviewLayout -> {
                zoomInPreviewView = remotePreview
                zoomOutPreviewLayout = localPreviewLayout
                zoomOutPreviewView = localPreview
                zoomedOutElevation = 0f
            }
            else -> return
        }

        localPreviewLayout.isClickable = false
        remotePreviewLayout.isClickable = false

        localPreviewLayout.animate().cancel()
        remotePreviewLayout.animate().cancel()

        zoomPreviewLayout(
            zoomInPreviewLayout,
            zoomInPreviewView,
            false,
            true,
            SwitchBigPreviewZoomOutCallback(
                this,
                zoomOutPreviewLayout,
                zoomOutPreviewView,
                zoomedOutElevation,
                zoomInPreviewLayout
            )
        )
    }

    private fun onUserLogout() {
        // A running chat is ended on the server and announced before the reset, so the partner
        // sees the chat end.
        if (AVChatStatusManager.isChatting) {
            post("coin/chat-end")
                .addParam("t", System.currentTimeMillis())
                .addParam("type", "video")
                .addParam("answer", answer)
                .addParam("to_uid", remoteUid)
                .start()

            MsgCenter.sendIntent(Intent("chatHangUp").putExtra("uid", remoteUid))

            avChatEffectFragment.onChatEnded()
        }
        hideAndResetAllStates()
    }

    /**
     * Runs at the start of every flow and returns the views to neutral: previews to normal size
     * without animation, buttons deselected, hints hidden and the user list emptied.
     */
    internal fun resetAllViewStatus() {
        avatar.tag = null

        clearRechargeHintAnimation()

        moreDialog.setHDModeButtonSelected(false)
        moreDialog.setHDModeButtonVisibility(View.GONE)

        // contentLayout becomes visible here for the first time, since initView left it at alpha
        // 0.
        contentLayout.alpha = 1f

        roomUserListDatas.clear()
        roomUserList.adapter!!.notifyDataSetChanged()
        roomUserListLayout.visibility = View.GONE

        // 状态恢复
        userInfoLayout.visibility = View.GONE
        remoteMask.visibility = View.GONE
        remoteCover.animate().cancel()
        remoteCover.setImageBitmap(null)
        remoteCover.alpha = 1f
        remotePreviewPlaceholder.animate().cancel()
        remotePreviewPlaceholder.alpha = 1f
        localPreviewLayout.visibility = View.GONE
        localMask.visibility = View.GONE
        annHint.visibility = View.GONE
        waitHint.visibility = View.VISIBLE
        loading.visibility = View.VISIBLE
        callDuration.visibility = View.GONE
        voiceButton.isSelected = false
        micButton.isSelected = false
        maskButton.isSelected = false
        maskButton.setImageBitmap(null)
        answerCallMaskLayout.isSelected = false
        answerCallMaskLayout.backgroundTintList = ColorTintUtil.getColorTintFromColor(
            Color.parseColor("#4C333333")
        )
        answerCallMaskIcon.setImageResource(R.drawable.ic_live_mask_answer_off)
        answerCallMaskView.text = getString(R.string.open_mask_hint)
        answerCallMaskView.setTextColor(ContextCompat.getColor(this, R.color.white))
        offlineFlag.visibility = View.GONE
        remotePreviewLayout.elevation = 0f
        giftButton.visibility = View.INVISIBLE

        minimizeButton.visibility = View.GONE

        unreadChatMsgPrompt.alpha = 0f

        firstCallFemaleHint.visibility = View.GONE
        firstCallMaleHint.visibility = View.GONE
        autoHideMaleFirstVideoHintJob?.cancel()
        autoHideMaleFirstVideoHintJob = null

        // 视频窗口大小还原
        zoomPreviewLayout(remotePreviewLayout, remotePreview, false, false)
        zoomPreviewLayout(localPreviewLayout, localPreview, false, false)
    }

    internal fun hideAndResetAllStates() {
        // Marks the intent so onResume finishes the activity when it comes back; a new intent from
        // onNewIntent clears the mark.
        intent.putExtra("invalid", true)
        createdFrom = ""

        // Both statuses go back to idle before anything else, so late callbacks that check them
        // stop acting.
        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE
        AVChatStatusManager.speedDatingStatus = AVChatStatusManager.SpeedDatingStatus.NONE

        // 关闭所有对话框
        closeShowingDialogs()

        // closeShowingDialogs leaves a paying recharge dialog open; this call dismisses it
        // regardless, and any exception is swallowed.
        try {
            rechargeDialog?.dismiss()
        } catch (throwable: Throwable) {
        }

        AVChatManager.reset()

        // 挂断
        avChatService.hangUp()
        // 退回后台
        moveTaskToBack(true)

        datingInfo?.apply {
            MsgCenter.unSubscribe(*topics.toTypedArray())
        }
        datingInfo = null
        // 重置
        roomId = 0
        // With partner and room at 0 and the check job cancelled, no late result can match the old
        // call.
        remoteUid = 0
        answer = 0
        autoPopLivePlayUrl = ""

        checkChatInJob?.cancel()
        checkChatInJob = null

        // localPlaceHold 也要还原
        localPreviewPlaceholder.animate().cancel()
        localPreviewPlaceholder.alpha = 1f
    }

    internal fun uploadDatingCover() {
        // Picks one gallery image, cropped at 27:58 with 1080 × 2240 output, and returns with
        // request code 3, which onActivityResult uploads.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .isCamera(false)
            .imageEngine(GlideEngine.createGlideEngine())
            .theme(R.style.picture_default_style_vshow)
            .isAndroidQTransform(false)// 是否需要处理Android Q 拷贝至应用沙盒的操作
            .selectionMode(PictureConfig.SINGLE)
            .isEnableCrop(true)
            .cropImageWideHigh(1080, 2240)
            .withAspectRatio(27, 58)
            .rotateEnabled(false)
            .isPreviewEggs(false)
            .isPageStrategy(false)
            .forResult(3)
    }

}
