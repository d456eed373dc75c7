package com.solrorel.vshow.modules.avchat

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.tencent.rtmp.TXLivePlayConfig
import com.tencent.rtmp.TXLivePlayer
import com.tencent.rtmp.ui.TXCloudVideoView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.ChatTo
import com.solrorel.vshow.model.TRTCSDKConfig
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.gift.GiftDialog
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import org.json.JSONObject

class AVChatActivity : RootActivity() {

    private var answer = 0

    private var remoteUid = 0
    private var roomId = 0

    private var playingRemoteStream = false

    private var autoPopLivePlayUrl = ""

    private lateinit var avChatService: IAVChatService
    private lateinit var giftDialog: GiftDialog

    private fun chatTo(uid: Int, isDating: Int, aiReversed: Int) {
        // Outside a call, no request is sent and the callback never runs.
        if (!AVChatStatusManager.isCalling) return
        post(this, "coin/chat-to")
            .addParam("type", "video")
            .addParam("to_uid", uid)
            .addParam("new", 0)
            .addParam("is_dating", isDating)
            .start(chatToCallback(uid, isDating))
    }

    private fun requestUserInfo(toUid: Int) {
        post(this, "user/info").addParam("uid", toUid)
                .addParam("infos", Apis.getApiUserInfo("avatar", "nickname", "gender", "age", "country"))
                .start(User::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // The reply can arrive after another call has replaced remoteUid, so a
                        // stale profile is dropped instead of overwriting the newer one.
                        if (this@AVChatActivity.remoteUid == toUid) {
                            setDisplayUserInfo(toUid, it.avatar, it.nickname, it.gender, it.age, it.country)
                        }
                    }
                }
    }

    private fun incomingTelegram(to: ChatTo) {
        roomId = to.data.roomId
        remoteUid = to.uid
        answer = 1

        resetAllViewStatus()

        findViewById<ConstraintLayout>(R.id.actionLayout).visibility = View.GONE
        findViewById<CardView>(R.id.localPreviewLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.beforeSpeedDatingLayout).visibility = View.GONE

        findViewById<ConstraintLayout>(R.id.answerCallLayout).visibility = View.VISIBLE
        // The mask layout shows only for gender 1 and the hint only for gender 2. Any other value
        // hides both.
        findViewById<LinearLayout>(R.id.answerCallMaskLayout).visibility = if (PreferencesManager.userGender == 1) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.answerCallAnnHintView).visibility = if (PreferencesManager.userGender == 2) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.waitHint).setText(R.string.incoming_hint)
        findViewById<TextView>(R.id.waitHint).setTextColor(ContextCompat.getColor(this, R.color.primaryTextColor))

        // Any nonzero state shows the remote mask.
        findViewById<ImageView>(R.id.remoteMask).visibility = if (to.data.maggiskState != 0) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.maskButton).setImageResource(if (PreferencesManager.userGender == 2) R.drawable.icon_remote_stream else R.drawable.icon_live_mask)

        giftDialog.refreshData()

        playingRemoteStream = false

        // Before speed dating starts, the current service call is hung up before this activity
        // joins the incoming room.
        if (AVChatStatusManager.speedDatingStatus == AVChatStatusManager.SpeedDatingStatus.BEFORE_SPEED_DATING) {
            avChatService.hangUp()
        }

        // 进入SDK房间
        sdkRoomIn(true) {
            // datingIn runs only after the SDK config is available and avChatService.call has been
            // issued. If no config is found, it never runs.
            datingIn(true, incomingTelegramDatingCallback())
        }
    }

    private fun incomingTelegramFromAutoPop(to: ChatTo) {
        // livePlayUrl must be non-null here, or this throws before any view changes.
        autoPopLivePlayUrl = to.data.livePlayUrl!!
        roomId = to.data.roomId
        remoteUid = to.uid

        resetAllViewStatus()
        setDisplayUserInfo(to.uid, to.data.avatar, to.data.nickname, to.data.gender, to.data.age, to.data.country)

        val itemView = TXCloudVideoView(this)
        // Index 1 places the player view above the layout's first child. The layout must already
        // hold at least one child, or addView throws.
        findViewById<CardView>(R.id.remotePreviewLayout).addView(itemView, 1)

        val livePlayer = TXLivePlayer(this)
        livePlayer.setPlayerView(itemView)
        livePlayer.enableHardwareDecode(true)
        livePlayer.setConfig(TXLivePlayConfig().also {
            it.setAutoAdjustCacheTime(true)
            // With the minimum and maximum both at 1, auto adjustment keeps the buffer at 1
            // second.
            it.setMinAutoAdjustCacheTime(1f)
            it.setMaxAutoAdjustCacheTime(1f)
        })
        // The auto-pop preview plays muted.
        livePlayer.setMute(true)
        // play type: 0 for rtmp:// urls, 1 otherwise
        livePlayer.startPlay(to.data.livePlayUrl, if (to.data.livePlayUrl!!.startsWith("rtmp://", true)) 0 else 1)
        // The player is kept on the view's tag so it can be reached from the view later.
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
        sdkRoomIn(true, restoreCallCallback())
    }

    private fun sdkRoomIn(fromIncomingTelegram: Boolean = false, callback: () -> Unit) {
        val uid = PreferencesManager.uid
        getSDKConfig {
            if (it != null) {
                avChatService.call(roomId, uid, it.tlsSign, it.streamId, it.livePushPrefix, it.livePushSuffix)
                callback()
            } else {
                // Both callers pass true, so a config failure always sends answerCallFailed for
                // the current remoteUid, including on restore.
                if (fromIncomingTelegram) {
                    MsgCenter.sendIntent(Intent("answerCallFailed").putExtra("uid", remoteUid))
                }
                // Without a config, the call is never placed, and the screen is reverted or hidden
                // with its state reset.
                revertSpeedDatingOrHideAndResetAllStates()
            }
        }

        // This request runs alongside getSDKConfig and does not wait for it, so the mask state may
        // be applied before or after the room is entered.
        if (PreferencesManager.userGender == 1) {
            post(this, "user/info").addParam("uid", uid).addParam("infos", Apis.getApiUserInfo("magisk_state")).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // A missing magisk_state counts as 0, so the local mask is turned off.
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
        // A cached config is reused only when it belongs to the current uid. Otherwise a fresh one
        // is requested.
        if (c != null && c.uid == PreferencesManager.uid) {
            callback(c)
            return
        }
        post(this, "user/info").addParam("uid", PreferencesManager.uid)
                .addParam("infos", Apis.getApiUserInfo("tls_sign", "stream_id", "live_push_prefix", "live_push_suffix", "uid"))
                .start(TRTCSDKConfig::class.java, sdkConfigCallback(callback))
    }

}
