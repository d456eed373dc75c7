package com.solrorel.vshow.modules.avchat

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.tencent.liteav.demo.beauty.TXBeautySDKManager
import com.tencent.liteav.demo.beauty.TXBeautySettingsDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.beautylibrary.WTBeautySDKManager
import com.solrorel.vshow.beautylibrary.WTBeautySettingsDialog
import com.solrorel.vshow.model.RoomDatingIn
import com.solrorel.vshow.model.RoomUserList
import com.solrorel.vshow.modules.avchat.userrecommend.UserRecommendFragment
import com.solrorel.vshow.modules.gift.GiftDialog
import com.solrorel.vshow.modules.msgservice.ChatMsgCenter
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.SelectDialog
import kotlinx.android.synthetic.main.activity_avchat.*
import kotlinx.coroutines.Job
import org.json.JSONObject

class AVChatActivity : RootActivity() {

    companion object {
        /**
         * Intent extra key whose value is one of the ACTION_ constants below.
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

        private val animationInterpolator = AccelerateInterpolator()

        private const val MSG_WHAT_WAITING_CALL = 201
    }

    /**
     * Message types routed to handleMsg; the whole set is dropped by a single unregister of
     * msgReceiver.
     */
    private val msgType = arrayOf("chat_start", "chat_end", "chat_refuse", "info", "text", "chat_data")
    private val msgReceiver: (type: String, String, msg: JSONObject) -> Boolean = { type, _, msg -> handleMsg(type, msg) }
    private val roomUserListReceiver: (type: String, String, msg: JSONObject) -> Boolean = { _, _, msg -> handleRoomUserListMsg(msg) }
    private val chatMsgReceiver: (msg: JSONObject) -> Boolean = { msg -> handleChatMsg(msg) }
    private var checkChatInJob: Job? = null
    private var autoHideMaleFirstVideoHintJob: Job? = null

    internal val multiLoginReceiver: (type: String, String, msg: JSONObject) -> Boolean = { _, _, msg -> onMultiLogin(msg) }

    private lateinit var clearModeGestureDetector: ClearModeGestureDetector
    private var playingClearModeAnimate = false

    var changeChatCoinsDialog: ChangeChatCoinsDialog? = null
    private lateinit var moreDialog: MoreDialog

    private var datingInfo: RoomDatingIn? = null

    internal var playingRemoteStream = false
    private var answer = 0

    var roomId = 0
    var remoteUid = 0
    var revertBigPreview = false
    var isHDMode = false
    private var initTx = 0f

    val avChatEffectFragment = AVChatEffectsFragment()
    val userRecommendFragment = UserRecommendFragment()
    val bestAreaFragment = BestAreaHintFragment()

    private val roomUserListDatas = ArrayList<RoomUserList.Data>()

    private lateinit var activityManager: ActivityManager

    /**
     * Posted messages for MSG_WHAT_WAITING_CALL start a call with arg1, arg2 and obj; a null obj
     * is passed as 0. Every message is reported handled, including other what values.
     */
    val handler = Handler(Handler.Callback {
        if (it.what == MSG_WHAT_WAITING_CALL) {
            chatTo(it.arg1, it.arg2, (it.obj ?: 0) as Int)
        }
        return@Callback true
    })

    private lateinit var avChatService: IAVChatService

    private var rechargeDialog: RechargeDialog? = null
    private var closeDialog: SelectDialog? = null
    private var jumpPageClass: Class<out Activity>? = null

    private var txBeautySDKManager: TXBeautySDKManager? = null
    internal var txBeautySettingsDialog: TXBeautySettingsDialog? = null
    private var wtBeautySDKManager: WTBeautySDKManager? = null
    internal var wtBeautySettingsDialog: WTBeautySettingsDialog? = null

    private val userLogoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onUserLogout()
        }
    }

    private var createdFrom = ""

    private lateinit var giftDialog: GiftDialog

    private var autoPopLivePlayUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSwipeBackEnable(false)
        // Show-when-locked lets an incoming call appear over the lock screen; FLAG_SECURE keeps
        // the call out of screenshots and screen recording.
        window!!.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_SECURE)

        activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Every receiver registered here is removed in onDestroy; keep both lists in step when
        // adding one.
        LocalBroadcastManager.getInstance(this).registerReceiver(userLogoutReceiver, IntentFilter("com.solrorel.vshow.action.userSoonLogout"))
        MsgCenter.registerMsgReceiver(msgReceiver, *msgType)
        MsgCenter.registerMsgReceiver(roomUserListReceiver, "room_user_list")

        setContentView(R.layout.activity_avchat)

        initGiftDialog()
        initView()
        initClearModeGestureDetector()
        initAVChatService()

        // Parsed only after the views and the chat service are set up, since the requested action
        // may use both.
        intent.run {
            parseIntent(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so that onResume's "invalid" check reads the newest launch,
        // not the one that created the activity.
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
        // A relaunch carrying "invalid" closes the screen right away. The finish is posted to the
        // decor view rather than called inside onResume, and the early return skips keep-screen-on
        // and the service resume.
        if (intent.getBooleanExtra("invalid", false)) {
            window!!.decorView.post(object : Runnable {
                override fun run() {
                    finish()
                }
            })
            return
        }
        // The screen stays awake only while the call screen is in front; onPause clears the flag
        // again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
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

        PressEffectUtil.removePressEffect(
            *arrayOf(
                backButton, avatar, userAgreement, privacyAgreement, beforeCoverLayout, startSpeedDatingButton, beforeBeautyButton,
                beforeSwitchCameraButton, closeButton, moreButton, maskButton, voiceButton, micButton, giftButton, answerCallButton,
                rejectCallButton, rechargeButton, changeChatCoinsButton, minimizeButton, answerCallMaskLayout
            )
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The clear-mode gesture only gets touches during a call, and not while its own animation
        // is running, so a new swipe cannot start mid-animation.
        if (AVChatStatusManager.isChatting && !playingClearModeAnimate) {
            // 通话中先交给清屏手势处理，未消费的事件再正常分发
            if (clearModeGestureDetector.onTouchEvent(ev)) {
                return true
            }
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
        if (AVChatStatusManager.isIncoming || rechargeDialog?.paying() == true) {
            return
        }
        if (AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.BEFORE_SPEED_DATING) {
            hideAndResetAllStates()
        } else {
            // Marked as minimized before the task moves to the back, so the call keeps running
            // behind other apps instead of ending.
            AVChatManager.isMinimized = true
            moveTaskToBack(true)
        }
    }
}
