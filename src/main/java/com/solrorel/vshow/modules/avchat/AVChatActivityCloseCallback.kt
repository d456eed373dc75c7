/*
 * Handles the close of the video chat screen. Only state code 0 does anything: it broadcasts a
 * local stopSpeedDating action, then acts on the chat status captured at construction. That means
 * reporting the chat end or the call cancel to the server, or resetting the screen directly. The
 * second callback argument is never read.
 */
package com.solrorel.vshow.modules.avchat

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.avchat.AVChatStatusManager.Status
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ToastUtils

class AVChatActivityCloseCallback(
    private val activity: AVChatActivity,
    private val status: Status
) : (Int, Boolean) -> Unit {

    override fun invoke(stateCode: Int, fullScreenMoveOut: Boolean) {
        if (stateCode == 0) {
            LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(Intent("com.solrorel.vshow.action.stopSpeedDating"))
            when (status) {
                Status.CHATTING -> {
                    post(activity, "coin/chat-end")
                        .addParam("t", System.currentTimeMillis())
                        .addParam("type", "video")
                        .addParam("answer",
                            activity.answer)
                        .addParam("to_uid", activity.remoteUid)
                        .start {
                            // Both CUSTOM_ERROR and NO_ERROR end the chat for the remote user; any
                            // other error code leaves the activity as it is.
                            if (it.requestErrorCode == ErrorCode.CUSTOM_ERROR) {
                                activity.onChatEnded(activity.remoteUid)
                            } else if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                activity.onChatEnded(activity.remoteUid)
                            }
                        }
                }
                Status.CALLING -> {
                    post(activity, "coin/chat-cancel")
                        .addParam("type", "video")
                        .addParam("to_uid", activity.remoteUid)
                        .start {
                            // Every result except CUSTOM_ERROR counts as a cancelled call,
                            // NO_ERROR included, and the global status returns to IDLE before the
                            // screen is reverted.
                            if (it.requestErrorCode != ErrorCode.CUSTOM_ERROR) {
                                ToastUtils.showToast(R.string.call_canceled)
                                AVChatStatusManager.status = Status.IDLE
                                activity.revertSpeedDatingOrHideAndResetAllStates()
                            }
                        }
                }
                else -> {
                    // Statuses other than CHATTING and CALLING need no server call, so speed
                    // dating stops and the screen resets at once.
                    activity.stopSpeedDating()
                    activity.hideAndResetAllStates()
                }
            }
        }
    }
}
