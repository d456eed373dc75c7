package com.solrorel.vshow.modules.avchat

import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import com.tencent.rtmp.TXLivePlayer
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.ChatTo
import com.solrorel.vshow.model.RoomDatingIn
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import kotlinx.android.synthetic.main.activity_av_chat.*
import kotlinx.coroutines.Job

class AVChatActivity : RootActivity() {

    private lateinit var avChatService: IAVChatService
    val avChatEffectFragment = AVChatEffectsFragment()


    var answer = 0
    var remoteUid = 0
    var roomId = 0

    private var isHDMode = false

    private var datingInfo: RoomDatingIn? = null

    private var checkChatInJob: Job? = null

    // 是否正在观看对方视频
    private var playingRemoteStream = false


    internal fun datingIn(
            fromIncomingTelegram: Boolean = false, callback: ((RoomDatingIn) -> Unit)
    ) {
        post("room/dating-in").addParam("id", roomId)
                .start(RoomDatingIn::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        datingInfo = it
                        MsgCenter.subscribe(*(it.topics.toTypedArray()))
                        setDisplayUserInfo(
                                roomId, it.avatar, it.nickname, it.gender, it.age, it.country
                        )
                        annHint.text = it.datingAnn
                        annHint.visibility = View.VISIBLE
                        answerCallAnnHintView.text = it.datingAnn
                        if (!playingRemoteStream) {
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
        resetClearMode()
        post("coin/chat-start").addParam("answer", answer).addParam("type", "video")
                .addParam("to_uid", toUid).start {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        onChatStarted(toUid, false)
                    }
                    callback(it)
                }
    }

    internal fun onChatStarted(toUid: Int, delayChatInCheck: Boolean = false) {
        AVChatStatusManager.setStatus(AVChatStatusManager.Status.CHATTING)
        startChatInCheck(toUid, delayChatInCheck)

        avChatService.startRemotePreview(toUid)

        val isCloseMic = voiceButton.isSelected
        avChatService.mute(isCloseMic)
        avChatService.micOff(micButton.isSelected)

        zoomPreviewLayout(
                remotePreviewLayout, remotePreview, isHD = false, isClear = false
        )
        remotePreviewLayout.elevation = 0f
        zoomPreviewLayout(
                localPreviewLayout, localPreview, isHD = true, isClear = true
        )

        giftButton.visibility = View.VISIBLE
        minimizeButton.translationX = ScreenUtil.dp2px(12).toFloat()
        minimizeButton.translationY = ScreenUtil.dp2px(60).toFloat()
        minimizeButton.visibility = View.VISIBLE
        avChatEffectFragment.onChatStarted(toUid, isCloseMic)

        AVChatManager.moveToFrontTask(this)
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
        MsgCenter.sendIntent(Intent("chatHangUp").putExtra("uid", remoteUid))
        checkChatInJob?.cancel()
        isHDMode = false
        avChatService.stopRemotePreview(toUid)
        avChatService.mute(true)
        avChatService.setHDMode(false, false)
        avChatService.setHDMode(true, false)
        avChatEffectFragment.onChatEnded()

        zoomPreviewLayout(remotePreviewLayout, remotePreview, isHD = false, isClear = false)
        remotePreviewLayout.elevation = 0f
        zoomPreviewLayout(localPreviewLayout, localPreview, isHD = false, isClear = true)

        AVChatStatusManager.setStatus(AVChatStatusManager.Status.IDLE)
        revertSpeedDatingOrHideAndResetAllStates()

        AVChatManager.setFloatingWindowAvatar(PreferencesManager.userAvatar)
        AVChatManager.setOnResumeListener(null)
    }

    private fun remoteUserCanceledCall() {
        answerCallLayout.visibility = View.GONE
        ToastUtils.showToast(R.string.canceled_call)
        revertSpeedDatingOrHideAndResetAllStates()
    }

    private fun remoteUserRefuse(refusedMessage: String) {
        waitHint.setTextColor(ContextCompat.getColor(this, R.color.promptColor))
        waitHint.text = refusedMessage
        AVChatStatusManager.setStatus(AVChatStatusManager.Status.LOCKING)
        waitHint.postDelayed({
            AVChatStatusManager.setStatus(AVChatStatusManager.Status.IDLE)
            revertSpeedDatingOrHideAndResetAllStates()
        }, 3000L)
    }

    private fun startChatInCheck(toUid: Int, delayChatInCheck: Boolean) {
        checkChatInJob?.cancel()
        checkChatInJob = launchWithMainDispatcher {
        }
    }

    private fun answerOfSpeedDatingMode(to: ChatTo) {
        answer = 1
        remoteUid = to.uid
        val innerAnswer = {
            answerCallLayout.visibility = View.GONE
        }
        if (roomId != to.data.roomId) {
            avChatService.hangUp()
            roomId = to.data.roomId
            sdkRoomIn(true) { innerAnswer() }
        } else {
            innerAnswer()
        }
    }

    private fun notAnswer(reject: Boolean) {
        val playView = remotePreviewLayout.getChildAt(1)
        playView?.let {
            (playView.tag as TXLivePlayer).stopPlay(true)
            remotePreviewLayout.removeView(playView)
        }
        answerCallLayout.visibility = View.GONE
        if (reject) {
            MsgCenter.sendIntent(Intent("rejectIncomingTelegram").putExtra("uid", remoteUid))
            post("coin/chat-refuse").addParam("type", "video").addParam("to_uid", remoteUid)
                    .addParam("action", "chat").start()
        }
        revertSpeedDatingOrHideAndResetAllStates()
    }

    internal fun answerCall() {
        val innerAnswerCall = {
            answerCallLayout.visibility = View.GONE
        }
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
                            hideMaleFirstVideoHint()
                        }
                        maskButton.isSelected = isOpenMagisk
                        switchAnswerMask(isOpenMagisk)
                    }
                }
    }

}
