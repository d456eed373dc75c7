/*
 * Prepares the activity for speed dating in the user's own room and registers a resume listener
 * that drives it. The listener acts only while the status manager reports idle or speed dating. On
 * resume it locks the status and calls "room/start-dating"; on success it switches the UI, the
 * broadcast and the subscriptions into dating mode, and otherwise it falls back to
 * beforeStartSpeedDating. When not resumed, it marks the status idle, broadcasts room 0 and calls
 * "room/end-dating".
 */
package com.solrorel.vshow.modules.avchat

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.RoomDatingIn
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.RoundImageView

internal class StartSpeedDatingInOwnRoomAction(val activity: AVChatActivity) : () -> Unit {
    override fun invoke() {
        // Forgets the previous peer (avatar tag, remote uid and chat target), so the waiting
        // screen starts with no one attached.
        activity.findViewById<RoundImageView>(R.id.avatar).tag = null
        activity.remoteUid = 0
        AVChatManager.cleanChatToUid()
        activity.findViewById<TextView>(R.id.waitHint).setText(R.string.speeed_dating_wait_hint)
        activity.findViewById<TextView>(R.id.waitHint).setTextColor(ContextCompat.getColor(activity, R.color.primaryTextColor))
        AVChatManager.setOnResumeListener { resume: Boolean ->
                if (AVChatStatusManager.isIdle || AVChatStatusManager.isSpeedDating) {
                    if (resume) {
                        // LOCKING marks the pending request. Only the success branch sets
                        // SPEED_DATING; the failure branch assigns no status here.
                        AVChatStatusManager.status = AVChatStatusManager.Status.LOCKING
                        post(activity, "room/start-dating")
                                .start(RoomDatingIn::class.java) { response: RoomDatingIn ->
                                        if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                                            MsgCenter.unRegisterMsgReceiver(activity.multiLoginReceiver)
                                            activity.avChatService.startPublishCDNStream()
                                            // Reached through
                                            // StartSpeedDatingDeviceStatusCallback, roomId is the
                                            // user's own uid, because that callback sets it before
                                            // calling this action.
                                            var intent = Intent("speedDatingChanged")
                                                    .putExtra("datingRoomId", activity.roomId)
                                            MsgCenter.sendIntent(intent)
                                            AVChatStatusManager.status = AVChatStatusManager.Status.SPEED_DATING
                                            AVChatStatusManager.speedDatingStatus = AVChatStatusManager.SpeedDatingStatus.SPEED_DATING
                                            activity.resetClearMode()
                                            activity.resetAllViewStatus()
                                            activity.findViewById<ConstraintLayout>(R.id.beforeSpeedDatingLayout).visibility = View.GONE
                                            activity.findViewById<ConstraintLayout>(R.id.answerCallLayout).visibility = View.GONE
                                            activity.findViewById<ConstraintLayout>(R.id.actionLayout).visibility = View.VISIBLE
                                            activity.findViewById<CardView>(R.id.localPreviewLayout).visibility = View.VISIBLE
                                            // Pins the button to the right edge with a 12dp
                                            // margin. With a 1080px screen, a 120px-wide button
                                            // and 36px for 12dp, translationX is 924.
                                            activity.findViewById<ConstraintLayout>(R.id.minimizeButton).translationX = (activity.resources.displayMetrics.widthPixels - activity.findViewById<ConstraintLayout>(R.id.minimizeButton).layoutParams.width - ScreenUtil.dp2px(12)).toFloat()
                                            activity.findViewById<ConstraintLayout>(R.id.minimizeButton).translationY = ScreenUtil.dp2px(2).toFloat()
                                            activity.findViewById<ConstraintLayout>(R.id.minimizeButton).visibility = View.VISIBLE
                                            activity.bestAreaFragment.onStartSpeedDating()
                                            activity.datingInfo = response
                                            // The topic list from the response is spread into
                                            // subscribe's vararg parameter.
                                            MsgCenter.subscribe(*response.topics.toTypedArray())
                                            activity.setDisplayUserInfo(PreferencesManager.uid, response.avatar, response.nickname, response.gender, response.age, response.country)
                                            activity.findViewById<TextView>(R.id.annHint).text = response.datingAnn
                                            activity.findViewById<TextView>(R.id.annHint).visibility = View.VISIBLE
                                            activity.findViewById<ImageView>(R.id.maskButton).setImageResource(R.drawable.icon_remote_stream)
                                            activity.userRecommendFragment.onStartSpeedDating()
                                        } else {
                                            activity.beforeStartSpeedDating()
                                        }
                                        // Runs after both branches, so the button is re-enabled
                                        // whether or not the start succeeded.
                                        activity.findViewById<TextView>(R.id.changeChatCoinsButton).isEnabled = true
                                }

                    } else {
                        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE
                        // Broadcasts datingRoomId 0, the counterpart of the own room id sent on a
                        // successful start.
                        var intent = Intent("speedDatingChanged").putExtra("datingRoomId", 0)
                        MsgCenter.sendIntent(intent)
                        // The end request is sent without a callback, so its result is not
                        // checked.
                        post(activity, "room/end-dating")
                                .start()
                    }
                }
        }
    }
}
