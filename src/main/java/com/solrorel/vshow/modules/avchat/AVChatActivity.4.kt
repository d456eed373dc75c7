package com.solrorel.vshow.modules.avchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.tencent.liteav.demo.beauty.TXBeautySDKManager
import com.tencent.trtc.TRTCCloud
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.beautylibrary.WTBeautySDKManager
import com.solrorel.vshow.model.RoomDatingIn
import com.solrorel.vshow.modules.avchat.userrecommend.UserRecommendFragment
import com.solrorel.vshow.modules.gift.GiftDialog
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.TXBeautyExtraModulesManager
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.RoundImageView
import kotlin.math.abs

@Suppress("DEPRECATION", "LocalVariableName")
class AVChatActivity : RootActivity() {

    var playingRemoteStream: Boolean = false

    var answer: Int = 0

    private var playingClearModeAnimate: Boolean = false

    var remoteUid: Int = 0

    private var initTx: Float = 0f

    lateinit var avChatService: IAVChatService

    var datingInfo: RoomDatingIn? = null

    val handler: Handler = Handler(Looper.getMainLooper())

    private var clearModeGestureDetector: ClearModeGestureDetector? = null

    var txBeautySDKManager: TXBeautySDKManager? = null

    var wtBeautySDKManager: WTBeautySDKManager? = null

    lateinit var giftDialog: GiftDialog

    var roomId: Int = 0

    val userRecommendFragment = UserRecommendFragment()

    val bestAreaFragment = BestAreaHintFragment()

    companion object {
        // A single interpolator is shared by all the placeholder and cover fades.
        internal val animationInterpolator = AccelerateInterpolator()
    }

    private fun initAVChatService() {
        txBeautySDKManager = TXBeautySDKManager.create(this, TRTCCloud.sharedInstance(this).beautyManager, "avChat")
        avChatService = TRTCAVChatService(this, wtBeautySDKManager)
        avChatService.setPreviewLayouts(findViewById<FrameLayout>(R.id.localPreview), findViewById<FrameLayout>(R.id.remotePreview))
        avChatService.setListener(object : IAVChatService.Listener {
            override fun onLocalPreviewSuccess() {
                findViewById<ImageView>(R.id.localPreviewPlaceholder).animate().cancel()
                findViewById<ImageView>(R.id.localPreviewPlaceholder).animate().alpha(0f).setDuration(200).setInterpolator(animationInterpolator).start()
            }

            override fun onRemotePreviewSuccess() {
                // This is set before the fades start, and beforeStartSpeedDating and call reset it
                // to false.
                playingRemoteStream = true

                // Any running fade is cancelled first so a new alpha animation does not compete
                // with one still in progress.
                findViewById<ImageView>(R.id.remotePreviewPlaceholder).animate().cancel()
                findViewById<ImageView>(R.id.remotePreviewPlaceholder).animate().alpha(0f).setDuration(200).setInterpolator(animationInterpolator).start()

                findViewById<ImageView>(R.id.remoteCover).animate().cancel()
                findViewById<ImageView>(R.id.remoteCover).animate().alpha(0f).setDuration(200).setInterpolator(animationInterpolator).start()
            }

            override fun onCallFailed() {
                ToastUtils.showToast(R.string.speed_dating_failed)
                hideAndResetAllStates()
            }
        })
        // Only one set of extra beauty modules is loaded, and the WT manager takes priority over
        // the TX one.
        if (wtBeautySDKManager != null) {
            WTBeautyExtraModulesManager.getExtraModules { _, _ -> }
        } else if (txBeautySDKManager != null) {
            initTXBeautySettingDialog()
        }
    }

    private fun initTXBeautySettingDialog() {
        TXBeautyExtraModulesManager.getExtraModules(this) { }
    }

    private fun initClearModeGestureDetector() {
        // state 0: gesture down, 1: gesture up, 2: moving
        clearModeGestureDetector = ClearModeGestureDetector(this) { state, value ->
            when (state) {
                0 -> {
                    // Only actionLayout is read here because both layouts are moved together and
                    // share one offset.
                    initTx = findViewById<ConstraintLayout>(R.id.actionLayout).translationX
                }
                1 -> {
                    // A release under 32% of the screen width snaps back to the position captured
                    // at gesture down. On a 1080 px wide screen that threshold is 345.6 px. A
                    // longer swipe slides the panels fully off screen in the swipe direction when
                    // they started at 0, and otherwise brings them back to 0.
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
                    // The animation starts from the current offset so a released drag continues
                    // smoothly instead of jumping.
                    playClearModeAnimate(findViewById<ConstraintLayout>(R.id.userInfoLayout).translationX, tx)
                }
                2 -> {
                    // Drags that would push the panels further once actionLayout is already a full
                    // screen width off in that direction are ignored.
                    if (value > 0 && findViewById<ConstraintLayout>(R.id.actionLayout).translationX >= this@AVChatActivity.resources.displayMetrics.widthPixels) {
                        return@ClearModeGestureDetector
                    }
                    if (value < 0 && findViewById<ConstraintLayout>(R.id.actionLayout).translationX <= -this@AVChatActivity.resources.displayMetrics.widthPixels) {
                        return@ClearModeGestureDetector
                    }
                    // value is the offset since gesture down, so it is added to initTx.
                    // userInfoLayout and actionLayout always get the same translationX.
                    val realValue = initTx + value
                    findViewById<ConstraintLayout>(R.id.userInfoLayout).translationX = realValue
                    findViewById<ConstraintLayout>(R.id.actionLayout).translationX = realValue
                }
            }
        }
    }

    private fun playClearModeAnimate(from: Float, to: Float) {
        // This flag stays true for the 200 ms of the animation and is cleared only in
        // onAnimationEnd.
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
        closeShowingDialogs()

        AVChatStatusManager.speedDatingStatus = AVChatStatusManager.SpeedDatingStatus.BEFORE_SPEED_DATING
        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE

        AVChatManager.cleanChatToUid()

        remoteUid = 0
        // Starting speed dating sets answer to 1, while placing a call sets it to 0.
        answer = 1
        datingInfo = null

        resetAllViewStatus()

        findViewById<ConstraintLayout>(R.id.actionLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.answerCallLayout).visibility = View.GONE
        findViewById<CardView>(R.id.localPreviewLayout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.beforeSpeedDatingLayout).visibility = View.VISIBLE

        // The tag is cleared along with the bitmap so no stale value remains attached to the cover
        // view.
        findViewById<RoundImageView>(R.id.beforeCover).tag = null
        findViewById<RoundImageView>(R.id.beforeCover).setImageBitmap(null)

        giftDialog.refreshData()

        playingRemoteStream = false

        // A roomId of 0 means no room has been joined yet. The service is hung up only when the
        // current room is someone else's, and then roomId is switched to the own uid.
        if (roomId != 0 && roomId != PreferencesManager.uid) {
            avChatService.hangUp()
        }
        roomId = PreferencesManager.uid

        findViewById<TextView>(R.id.changeChatCoinsButton).setText(R.string._chat_coins)

        sdkRoomIn { }
    }

    private fun startSpeedDating() {
        closeShowingDialogs()

        val action = { }
        playingRemoteStream = false
        UserHelper.getLoginDeviceStatus(this) { action() }
    }

    fun revertSpeedDatingOrHideAndResetAllStates() {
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
        bestAreaFragment.onStopSpeedDating()
        userRecommendFragment.onStopSpeedDating()

        avChatService.stopPublishCDNStream()

        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE

        findViewById<ConstraintLayout>(R.id.roomUserListLayout).visibility = View.GONE

        AVChatManager.setOnResumeListener(null)

        // A datingRoomId of 0 tells subscribers that no dating room is active.
        MsgCenter.sendIntent(Intent("speedDatingChanged").putExtra("datingRoomId", 0))

        post(this, "room/end-dating").start()

        if (datingInfo != null) {
            // Topics are unsubscribed before datingInfo is cleared, because afterwards they can no
            // longer be read.
            MsgCenter.unSubscribe(*datingInfo!!.topics.toTypedArray())
        }

        datingInfo = null
    }

    fun call(toUid: Int, isDating: Int, roomId: Int, retryTime: Long) {
        remoteUid = toUid
        answer = 0

        resetAllViewStatus()

        // stopSpeedDating sets the status to IDLE and unsubscribes dating topics, so it must run
        // before the status is set to CALLING below.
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

        findViewById<ConstraintLayout>(R.id.minimizeButton).translationX = ScreenUtil.dp2px(12).toFloat()
        findViewById<ConstraintLayout>(R.id.minimizeButton).translationY = ScreenUtil.dp2px(60).toFloat()
        findViewById<ConstraintLayout>(R.id.minimizeButton).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.maskButton).setImageResource(if (PreferencesManager.userGender == 2) {
            R.drawable.icon_remote_stream
        } else {
            R.drawable.icon_live_mask
        })
        giftDialog.refreshData()

        playingRemoteStream = false

        // A room is entered only outside speed dating. Otherwise the existing room and roomId are
        // kept.
        val createRoom = AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.NONE

        val action = { }
        if (createRoom) {
            this.roomId = roomId
            sdkRoomIn(createRoom) { action() }
        } else {
            action()
        }

        // retry the call after the given delay until it is answered
        handler.removeMessages(201)
        handler.sendMessageDelayed(handler.obtainMessage(201, toUid, isDating), retryTime)
    }
}
