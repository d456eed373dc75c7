/*
 * Applies each ChatIn check result to the running chat. It writes the stop-timing flag and
 * duration into Ref holders shared with the caller, and updates the mask, offline and first-video
 * hint views. It also drives the recharge animation and syncs HD mode when the current user is the
 * payer. A CUSTOM_ERROR clears the shared work flag and ends the chat; other error codes change
 * nothing.
 */
package com.solrorel.vshow.modules.avchat

import android.view.View
import android.widget.ImageView
import com.solrorel.vshow.R
import com.solrorel.vshow.model.ChatIn
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ToastUtils
import kotlin.jvm.internal.Ref

class ChatInCheckCallback(
    private val activity: AVChatActivity,
    private val toUid: Int,
    private val stopTiming: Ref.IntRef,
    private val duration: Ref.IntRef,
    private val work: Ref.BooleanRef
) : (ChatIn) -> Unit {

    override fun invoke(it: ChatIn) {
        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
            // The old value is kept so the toast shows only on a change: 0 to 1 shows the offline
            // hint, and 1 to 0 the online hint.
            val oldStopTiming = stopTiming.element
            stopTiming.element = it.stopTiming
            duration.element = it.length
            if (oldStopTiming != it.stopTiming) {
                ToastUtils.showToast(
                    if (stopTiming.element == 0) R.string.online_stoptiming_hint
                    else R.string.offline_stoptiming_hint
                )
            }
            // While maskButton is selected, the remote mask visibility is left untouched.
            if (!activity.findViewById<ImageView>(R.id.maskButton).isSelected) {
                activity.findViewById<ImageView>(R.id.remoteMask).visibility =
                    if (it.magiskOpen == 0) View.GONE else View.VISIBLE
            }
            activity.findViewById<ImageView>(R.id.offlineFlag).visibility =
                if (it.toOffline == 1) View.VISIBLE else View.GONE
            if (it.isFirstVideo != 0) {
                // For gender 2 the female hint shows whatever the mask state; otherwise the male
                // hint needs maskButton selected.
                if (PreferencesManager.userGender == 2) {
                    activity.showFemaleFirstVideoHint()
                } else if (activity.findViewById<ImageView>(R.id.maskButton).isSelected) {
                    activity.showMaleFirstVideoHint()
                }
            }
            if (it.coinsShortage == 0) {
                activity.clearRechargeHintAnimation()
            } else {
                activity.startRechargeHintAnimation()
            }
            if (it.payUid == PreferencesManager.uid) {
                activity.moreDialog.setHDModeButtonVisibility(View.VISIBLE)
                val hd = it.isHd != 0
                // Only a change in isHd updates the flag, button and service, so repeated checks
                // with the same value do nothing.
                if (hd != activity.isHDMode) {
                    activity.isHDMode = hd
                    activity.moreDialog.setHDModeButtonSelected(hd)
                    activity.avChatService.setHDMode(false, hd)
                }
            }
        } else if (it.requestErrorCode == ErrorCode.CUSTOM_ERROR) {
            work.element = false
            activity.onChatEnded(toUid)
        }
    }

}
