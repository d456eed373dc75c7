/*
 * Handles a device-status result before speed dating. Code 0 moves the user into their own room,
 * rejoining the SDK room only when needed, and then starts; -1 shows a receive-messages-only
 * notice; any other code does nothing.
 */
package com.solrorel.vshow.modules.avchat

import com.solrorel.vshow.R
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.widgets.AlertDialog

internal class StartSpeedDatingDeviceStatusCallback(
    val activity: AVChatActivity,
    val startSpeedDatingInOwnRoom: StartSpeedDatingInOwnRoomAction
) : (Int) -> Unit {
    override fun invoke(resultCode: Int) {
        if (resultCode == 0) {
            // When the user is in someone else's room, the call is hung up first, so that the SDK
            // join uses the user's own uid as the room id.
            if (activity.roomId != PreferencesManager.uid) {
                activity.avChatService.hangUp()
                activity.roomId = PreferencesManager.uid
                activity.sdkRoomIn {
                    startSpeedDatingInOwnRoom()
                }
            } else {
                startSpeedDatingInOwnRoom()
            }
        } else if (resultCode == -1) {
            AlertDialog.Builder(activity).setTitle(R.string.receive_msg_only).setMessage(R.string.receive_msg_only_prompt).setButtonText(R.string.i_know)
                .setListener { _, _ ->
                    activity.hideAndResetAllStates()
                }.build().show()
        }
    }
}
