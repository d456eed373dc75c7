/*
 * Calls datingIn with true and a block that marks the chat started for the current remote uid.
 */
package com.solrorel.vshow.modules.avchat

class AVChatActivityRestoreCallback(
    private val activity: AVChatActivity
) : () -> Unit {

    override fun invoke() {
        activity.datingIn(true) {
            activity.onChatStarted(activity.remoteUid, true)
        }
    }
}
