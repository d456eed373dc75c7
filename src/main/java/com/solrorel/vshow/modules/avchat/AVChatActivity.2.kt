package com.solrorel.vshow.modules.avchat

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.liteav.demo.beauty.TXBeautySDKManager
import com.tencent.liteav.demo.beauty.TXBeautySettingsDialog
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.ChatTo
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.dynamic.ShotActivity
import com.solrorel.vshow.modules.gift.AVChatGiftListView
import com.solrorel.vshow.modules.gift.GiftDialog
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.JSONUtil

class AVChatActivity : RootActivity() {

    lateinit var activityManager: ActivityManager
    private var jumpPageClass: Class<out Activity>? = null
    private var rechargeDialog: RechargeDialog? = null

    lateinit var createdFrom: String
    var txBeautySDKManager: TXBeautySDKManager? = null
    var txBeautySettingsDialog: TXBeautySettingsDialog? = null

    lateinit var giftDialog: GiftDialog

    var remoteUid: Int = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 3 is the picture selector result. Only a non-empty selection is passed to
        // the upload queue.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
            if (selectList.isNotEmpty()) {
                UploadTaskManager.getInstance().addTask(UploadTask2(selectList), object : IUploadCallback {
                    override fun onSuccess(urls: ArrayList<String>) {
                    }

                    override fun onFailure(msg: String) {
                    }
                })
            }
        } else if (requestCode == 4) {
            // 从其他界面回到语音界面，但不是语音界面来自后台
            if (!AVChatStatusManager.isIdle) {
                jumpPageClass = null
                // A call is still active, so this task is moved forward. jumpPageClass is cleared
                // first so that a later action 4 does not try to finish a page that has already
                // returned.
                activityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION)
            }
        }
    }

    /** 充值界面 */
    fun showRechargeDialog(title: String?) {
        // At most one recharge dialog is shown at a time. A new one is created only if none exists
        // or the last one was dismissed.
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

    private fun jumpToActivity(target: Class<out Activity>, intent: Intent) {
        jumpPageClass = target
        // Request code 4 is what onActivityResult checks to bring the call screen back to the
        // front when the opened page returns.
        startActivityForResult(intent, 4)
    }

    private fun parseIntent(intent: Intent) {
        // The beauty settings dialog is built lazily, once, after the SDK manager exists.
        if (txBeautySDKManager != null && txBeautySettingsDialog == null) {
            initTXBeautySettingDialog()
        }
        // An intent without "action" reads as -1 and falls through to the else branch.
        when (intent.getIntExtra("action", -1)) {
            // start speed dating
            1 -> {
                if (!AVChatStatusManager.isIdle) return
                createdFrom = ""
                beforeStartSpeedDating()
            }
            // outgoing call
            2 -> {
                // Outgoing calls are allowed when idle or during speed dating. A call already in
                // progress ignores the request.
                if (!AVChatStatusManager.isIdle && !AVChatStatusManager.isSpeedDating) return
                val toUid = intent.getIntExtra("toUid", 0)
                val roomId = intent.getIntExtra("roomId", 0)
                val isDating = if (intent.getBooleanExtra("isFromSpeedDating", false)) 1 else 0
                // createdFrom is kept only for calls started from speed dating and is empty
                // otherwise.
                createdFrom = if (isDating == 0) "" else intent.getStringExtra("createdFrom") ?: ""
                // When the extra is absent, retryTime defaults to 3000.
                val retryTime = intent.getLongExtra("retryTime", 3000)
                call(toUid, isDating, roomId, retryTime)
            }
            // incoming telegram
            3 -> {
                if (!AVChatStatusManager.isIdle && !AVChatStatusManager.isSpeedDating) return
                createdFrom = ""

                // Any open ShotActivity is finished before the incoming call is shown.
                ActivityList.findActivity(ShotActivity::class.java.name).forEach {
                    it.finishAfterTransition()
                }

                val chatTo = JSONUtil.fromJSON(intent.getStringExtra("data"), ChatTo::class.java)
                // This is read once, before stopSpeedDating is called below. The broadcast and the
                // branch choice both use the state as it was when the call arrived.
                val isSpeedDatingMode = AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.SPEED_DATING
                MsgCenter.sendIntent(Intent("incomingTelegramReceived")
                        .putExtra("uid", chatTo.uid)
                        .putExtra("speedDatingMode", isSpeedDatingMode)
                )
                AVChatManager.handleIncomingTelegram(chatTo)
                closeShowingDialogs()
                if (isSpeedDatingMode) {
                    stopSpeedDating()
                    AVChatStatusManager.setStatus(AVChatStatusManager.Status.INCOMING)
                    answerOfSpeedDatingMode(chatTo)
                } else {
                    AVChatStatusManager.setStatus(AVChatStatusManager.Status.INCOMING)
                    // A null or empty livePlayUrl is treated as an ordinary incoming call.
                    // Otherwise the auto-pop variant is shown.
                    if (chatTo.data.livePlayUrl.isNullOrEmpty()) {
                        incomingTelegram(chatTo)
                    } else {
                        incomingTelegramFromAutoPop(chatTo)
                    }
                }
            }
            // back from another activity
            4 -> {
                // While a call or speed dating is still active, the page opened through
                // jumpToActivity is closed and the call UI is un-minimised. Otherwise everything
                // is reset.
                if (!AVChatStatusManager.isIdle
                        || AVChatStatusManager.speedDatingStatus != AVChatStatusManager.SpeedDatingStatus.NONE) {
                    jumpPageClass?.let {
                        ActivityList.finishActivity(it)
                        jumpPageClass = null
                    }
                    AVChatManager.minimized = false
                } else {
                    hideAndResetAllStates()
                }
            }
            // canceled by remote user
            5 -> {
                if (!AVChatStatusManager.isIncoming) return
                // A missing uid extra reads as 0. It matches only while remoteUid is also 0.
                if (remoteUid == intent.getIntExtra("uid", 0)) {
                    notAnswer(false)
                } else if (AVChatStatusManager.isIdle) {
                    hideAndResetAllStates()
                }
            }
            // ended by remote user
            6 -> {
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
                // Marking the status LOCKING before restoring makes other actions see a non-idle
                // state and bail out while the restore runs.
                AVChatStatusManager.setStatus(AVChatStatusManager.Status.LOCKING)
                restoreCall(intent.getIntExtra("roomId", 0), intent.getIntExtra("toUid", 0), intent.getIntExtra("answer", 0))
            }
            else -> {
                // Unknown actions reset the screen only when there is neither a call nor speed
                // dating.
                if (AVChatStatusManager.isIdle && AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.NONE) {
                    hideAndResetAllStates()
                }
            }
        }
    }

    private fun initGiftDialog() {
        giftDialog = GiftDialog.Builder(this)
                .addPage(AVChatGiftListView(this))
                .setOnSendGiftListener { _, _ -> }
                .build()
    }
}
