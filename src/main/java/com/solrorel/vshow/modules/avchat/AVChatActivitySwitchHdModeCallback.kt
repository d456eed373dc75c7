/*
 * Handles the result of a service check for turning on HD mode during a call. When the check
 * succeeds, the response's data type picks the path: "tips" shows the intro as a toast and
 * requests HD mode at once, while "modal" shows SVIPDialog and requests it only when the dialog
 * reports button 0 or 1. Only a successful reply to that request sets the activity's flag,
 * switches the call service, selects the menu button and shows a confirmation toast.
 */
package com.solrorel.vshow.modules.avchat

import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.CheckService
import com.solrorel.vshow.modules.user.SVIPDialog
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ToastUtils

internal class AVChatActivitySwitchHdModeCallback(
    private val activity: AVChatActivity
): (CheckService) -> Unit {

    override fun invoke(service: CheckService) {
        if (service.requestErrorCode == ErrorCode.NO_ERROR) {
            // Held as a lambda so both branches share one request; nothing is sent until it is
            // called.
            val openHDMode = {
                post(activity, "coin/send-chat-data")
                    .addParam("uid", activity.remoteUid)
                    .addParam("key", "hd_mode")
                    .addParam("value", 1)
                    .start { resp: BaseResponseEntity ->
                        if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                            activity.isHDMode = true
                            activity.avChatService.setHDMode(
                                    false,
                                    true
                            )
                            activity.moreDialog.setHDModeButtonSelected(true)
                            ToastUtils.showToast(R.string.hd_mode_turned_on)
                        }
                    }
            }
            // A failed check or any other type leaves HD mode unchanged and shows nothing.
            when (service.data.type) {
                "tips" -> {
                    ToastUtils.showToast(service.data.intro)
                    openHDMode()
                }
                "modal" -> {
                    SVIPDialog.show(
                            activity,
                            service.data.selectedPrivilege,
                            service.data.intro,
                            service.data.buttonText
                    ) { button ->
                        if (button == 1 || button == 0) {
                            openHDMode()
                        }
                    }
                }
            }
        }
    }
}
