package com.solrorel.vshow.modules.avchat

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.tencent.liteav.demo.beauty.TXBeautySettingsDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.beautylibrary.WTBeautySDKManager
import com.solrorel.vshow.beautylibrary.WTBeautySettingsDialog
import com.solrorel.vshow.model.CheckService
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.SelectDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject

class AVChatActivity : RootActivity() {

    internal var remoteUid = 0

    private fun switchAnswerMask(on: Boolean) {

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
        if (!AVChatStatusManager.isChatting) {
            ToastUtils.showToast(R.string.close_remote_stream_hint1)
            return
        }
        if (start) {
            findViewById<ImageView>(R.id.remoteMask).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.maskButton).isSelected = true
            ToastUtils.showToast(R.string.close_remote_stream_hint2)
        } else {
            // This local copy holds the uid at request time. The callback then compares it with
            // the field, which may have changed by the time the response arrives.
            val remoteUid = remoteUid
            post("user/info")
                    .addParam("uid", remoteUid)
                    .addParam("infos", Apis.getApiUserInfo("magisk_state"))
                    .start { result ->
                        if (result.requestErrorCode === ErrorCode.NO_ERROR) {
                            // Ignore the result if the call partner changed meanwhile
                            if (remoteUid != this.remoteUid) return@start
                            // A missing "magisk_state" counts as 0 and takes the else branch.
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

    internal var revertBigPreview = false
    internal fun resetClearMode() {
        findViewById<ConstraintLayout>(R.id.actionLayout).translationX = 0f
        findViewById<ConstraintLayout>(R.id.userInfoLayout).translationX = 0f
    }

    private fun switchHdMode(open: Boolean) {
        if (!AVChatStatusManager.isChatting) {
            ToastUtils.showToast(R.string.hd_mode_not_open_hint)
            return
        }
        val metrics = resources.displayMetrics
        // Screens narrower than 720 pixels are refused before any request is sent.
        if (metrics.widthPixels < 720) {
            ToastUtils.showToast(R.string.not_support_hd_mode_hint)
            return
        }
        if (open) {
            // Turning HD on is two requests in a row. The service check must succeed before the
            // chat data is sent. Local HD state, the service and the dialog button change only
            // after the second request succeeds. Turning it off skips the check.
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

    internal var isHDMode = false
    internal fun clearRechargeHintAnimation() {
        // If the hint is already at the target alpha, the running animation is not restarted.
        if (findViewById<TextView>(R.id.noCoinsHint).alpha == 0f) {
            return
        }
        findViewById<TextView>(R.id.noCoinsHint).animate().cancel()
        findViewById<TextView>(R.id.noCoinsHint).animate().alpha(0f).setDuration(200).start()
    }

    internal fun startRechargeHintAnimation() {
        // hideMaleFirstVideoHint only fades alpha and leaves the view VISIBLE. So alpha is checked
        // too: only a male hint that is actually showing blocks the recharge hint.
        if (findViewById<ConstraintLayout>(R.id.firstCallMaleHint).visibility == View.VISIBLE && findViewById<ConstraintLayout>(R.id.firstCallMaleHint).alpha != 0f) {
            return
        }
        if (findViewById<TextView>(R.id.noCoinsHint).alpha == 1f) {
            return
        }
        findViewById<TextView>(R.id.noCoinsHint).animate().cancel()
        findViewById<TextView>(R.id.noCoinsHint).animate().alpha(1f).setDuration(200).start()
    }

    private var autoHideMaleFirstVideoHintJob: Job? = null
    internal fun showFemaleFirstVideoHint() {
        if (findViewById<TextView>(R.id.firstCallFemaleHint).visibility == View.VISIBLE) {
            return
        }
        // Showing the female hint cancels the male hint's pending auto-hide.
        autoHideMaleFirstVideoHintJob?.cancel()
        autoHideMaleFirstVideoHintJob = null
        findViewById<TextView>(R.id.firstCallFemaleHint).alpha = 0f
        findViewById<TextView>(R.id.firstCallFemaleHint).visibility = View.VISIBLE
        findViewById<TextView>(R.id.firstCallFemaleHint).animate().alpha(1f).setDuration(200).start()
    }

    internal fun showMaleFirstVideoHint() {
        if (findViewById<ConstraintLayout>(R.id.firstCallMaleHint).visibility == View.VISIBLE) {
            return
        }
        // Alpha is set to 0 before the view becomes visible, so the fade-in starts fully
        // transparent.
        findViewById<ConstraintLayout>(R.id.firstCallMaleHint).alpha = 0f
        findViewById<ConstraintLayout>(R.id.firstCallMaleHint).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.firstCallMaleHint).animate().alpha(1f).setDuration(200).start()
        // Any earlier timer is cancelled, so only one auto-hide is pending.
        autoHideMaleFirstVideoHintJob?.cancel()
        autoHideMaleFirstVideoHintJob = AsyncTaskUtil.executeMainIntensiveTask {
            // The male hint fades out by itself after 10 000 ms.
            delay(10000)
            hideMaleFirstVideoHint()
            // The reference is cleared once the job has run, so later cancels do not touch a
            // finished job.
            autoHideMaleFirstVideoHintJob = null
        }
    }

    private fun hideMaleFirstVideoHint() {
        if (findViewById<ConstraintLayout>(R.id.firstCallMaleHint).visibility == View.VISIBLE &&
                findViewById<ConstraintLayout>(R.id.firstCallMaleHint).alpha != 0f) {
            findViewById<ConstraintLayout>(R.id.firstCallMaleHint).animate().alpha(0f).setDuration(200).start()
        }
    }

    internal var wtBeautySettingsDialog: WTBeautySettingsDialog? = null
    internal var txBeautySettingsDialog: TXBeautySettingsDialog? = null
    internal var wtBeautySDKManager: WTBeautySDKManager? = null
    private fun isBigPreviewLocal(): Boolean {
        // A non-zero elevation on the remote card is taken to mean the local preview is the large
        // one.
        return findViewById<CardView>(R.id.remotePreviewLayout).elevation != 0f
    }

    private fun settingTXBeauty(viewId: Int) {
        // There is no return here, unlike settingBeauty. show() is skipped by the safe call, but
        // the preview swap below still runs.
        if (txBeautySettingsDialog == null) {
            ToastUtils.showToast(R.string.loading_beauty_library)
        }
        txBeautySettingsDialog?.show()

        if (viewId == R.id.beautySettingButton && AVChatStatusManager.isChatting && !isBigPreviewLocal()) {
            // This flag records that the previews were swapped only to show the beauty dialog.
            revertBigPreview = true
            switchBigPreviewLayout(findViewById(R.id.localPreviewLayout))
        }
    }

    private fun settingBeauty(viewId: Int) {
        // With no dialog, the toast shows whether the library is still loading (manager present)
        // or unavailable.
        if (wtBeautySettingsDialog == null) {
            ToastUtils.showToast(if (wtBeautySDKManager != null) R.string.loading_beauty_library else R.string.beauty_unavailable)
            return
        }
        wtBeautySettingsDialog?.show()

        if (viewId == R.id.beautySettingButton && AVChatStatusManager.isChatting && !isBigPreviewLocal()) {
            revertBigPreview = true
            switchBigPreviewLayout(findViewById(R.id.localPreviewLayout))
        }
    }

    private var closeDialog: SelectDialog? = null
    private fun onCloseButtonClicked() {
        // Only one close dialog exists at a time. Any earlier one is dismissed before a new status
        // is read.
        closeDialog?.dismiss()
        val status = AVChatStatusManager.status
        val title: Int
        val message: Int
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
            // While locking, the close button is ignored and no dialog is shown.
            AVChatStatusManager.Status.LOCKING -> {
                return
            }
            else -> {
                // Any other state has nothing to confirm, so everything is reset at once.
                hideAndResetAllStates()
                return
            }
        }
        closeDialog = SelectDialog.Builder(this).setTitle(title).setMessage(message).setListener { _, confirmed: Boolean ->
            if (confirmed && AVChatStatusManager.status == status) {
                hideAndResetAllStates()
            }
        }.build()
        closeDialog?.show()
    }

}
