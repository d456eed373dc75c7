package com.solrorel.vshow.modules.avchat

import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.RoomDatingIn
import com.solrorel.vshow.model.RoomUserList
import com.solrorel.vshow.model.ServerMsgBean
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.activity_avchat.*
import kotlinx.coroutines.Job
import org.json.JSONObject

// This file holds one part of the AVChatActivity class: the code that switches the
// preview layouts, resets the call screen and its states, handles incoming chat
// messages and starts the dating cover upload. Members used here but declared in
// other parts of the class:
//   internal fun clearRechargeHintAnimation()
//   internal fun closeShowingDialogs()
class AVChatActivity : RootActivity() {

    private lateinit var avChatService: IAVChatService
    private lateinit var moreDialog: MoreDialog

    private val roomUserListDatas = arrayListOf<RoomUserList.Data>()

    private var roomId = 0
    private var remoteUid = 0
    private var answer = 0

    private val avChatEffectFragment = AVChatEffectsFragment()
    private var autoPopLivePlayUrl: String? = null

    private var createdFrom: String? = null

    private var checkChatInJob: Job? = null
    private var datingInfo: RoomDatingIn? = null

    private var rechargeDialog: RechargeDialog? = null
    private var autoHideMaleFirstVideoHintJob: Job? = null

    /**
     * Returns true only for a gift from the current remote user, so that message goes to the gift
     * effects alone. Every other message returns false, and while the call is not idle and not
     * minimized it also hangs up.
     */
    private fun handleChatMsg(msg: JSONObject): Boolean {
        // hideAndResetAllStates sets the status to IDLE first, so messages arriving during or
        // after a reset are ignored here.
        if (AVChatStatusManager.isIdle) return false
        val serverMsg = JSONUtil.fromJSON(msg.toString(), ServerMsgBean::class.java)
        if (serverMsg.uid == remoteUid && "gift" == serverMsg.data.data_type) {
            // 如果是礼物消息，礼物特效,返回true，表示不被所有其他被订阅消息观察者消费，只给礼物特效消费
            launchWithMainDispatcher {
                avChatService.onGiftMsg(msg)
                avChatEffectFragment.onGiftMsg(msg)
            }
            return true
        }
        // 如果是最小化的话 不要挂断
        if (!AVChatManager.isMinimized()) {
            launchWithMainDispatcher {
                // 其他消息，都挂断
                avChatService.hangUp()
                // 关闭所有对话框
                closeShowingDialogs()
            }
        }
        return false
    }

    // 缩放预览布局
    private fun zoomPreviewLayout(
        preViewLayout: View,
        previewView: View,
        zoomOut: Boolean,
        animate: Boolean,
        callback: () -> Unit = {}
    ): Boolean {
        // Posting runs the zoom after the view's pending layout pass. The result is whether the
        // runnable was queued.
        return preViewLayout.post(
            ZoomPreviewLayoutRunnable(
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
        // Switching only applies during an active chat. Any other state leaves the layouts
        // untouched.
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
                zoomedOutElevation = ScreenUtil.dp2px(2)
            }
            remotePreviewLayout -> {
                zoomInPreviewView = remotePreview
                zoomOutPreviewLayout = localPreviewLayout
                zoomOutPreviewView = localPreview
                zoomedOutElevation = 0f
            }
            else -> return
        }

        // Both layouts stop taking clicks, and running animations are cancelled, so a second tap
        // cannot start an overlapping switch. Restoring clickability is left to the callback.
        localPreviewLayout.isClickable = false
        remotePreviewLayout.isClickable = false

        localPreviewLayout.animate().cancel()
        remotePreviewLayout.animate().cancel()

        // The tapped layout grows first. The callback then shrinks the other layout and applies
        // the given elevation, 2dp when the remote layout is the small one.
        zoomPreviewLayout(
            zoomInPreviewLayout,
            zoomInPreviewView,
            false,
            true,
            SwitchBigPreviewLayoutCallback(
                this,
                zoomOutPreviewLayout,
                zoomOutPreviewView,
                zoomedOutElevation,
                zoomInPreviewLayout
            )
        )
    }

    private fun onUserLogout() {
        // The end of a chat is reported and broadcast only if one was running. The local reset
        // always happens.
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

    private fun resetAllViewStatus() {
        avatar.tag = null

        clearRechargeHintAnimation()

        moreDialog.setHDModeButtonSelected(false)
        moreDialog.setHDModeButtonVisibility(View.GONE)

        contentLayout.alpha = 1f

        roomUserListDatas.clear()
        // The adapter must already be set, or this throws.
        roomUserList.adapter!!.notifyDataSetChanged()
        roomUserListLayout.visibility = View.GONE

        // 状态恢复
        userInfoLayout.visibility = View.GONE
        remoteMask.visibility = View.GONE
        // Animations are cancelled before alpha is reset, otherwise a running fade would overwrite
        // the restored value.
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

    private fun hideAndResetAllStates() {
        intent.putExtra("invalid", true)
        createdFrom = ""

        // Going IDLE before hanging up makes handleChatMsg drop any message that arrives during
        // teardown.
        AVChatStatusManager.setStatus(AVChatStatusManager.Status.IDLE)
        AVChatStatusManager.setSpeedDatingStatus(AVChatStatusManager.SpeedDatingStatus.NONE)

        // 关闭所有对话框
        closeShowingDialogs()

        // Any exception from dismissing is swallowed, so the rest of the reset still runs.
        try {
            rechargeDialog?.dismiss()
        } catch (throwable: Throwable) {
        }

        AVChatManager.reset()

        // 挂断
        avChatService.hangUp()
        // 退回后台
        moveTaskToBack(true)

        // Dating topics are unsubscribed while datingInfo is still set. Clearing it first would
        // lose the topic list.
        datingInfo?.apply {
            MsgCenter.unSubscribe(*topics.toTypedArray())
        }
        datingInfo = null
        // 重置
        roomId = 0
        remoteUid = 0
        answer = 0
        autoPopLivePlayUrl = ""

        checkChatInJob?.cancel()
        checkChatInJob = null

        // localPlaceHold 也要还原
        localPreviewPlaceholder.animate().cancel()
        localPreviewPlaceholder.alpha = 1f
    }

    private fun uploadDatingCover() {
        // Single image from the gallery, cropped and capped at 1080x2240. The picture comes back
        // with request code 3.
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

    companion object
}
