/*
 * Sets the call status to IDLE before reverting or resetting the call screen.
 */
package com.solrorel.vshow.modules.avchat

class ResetStatusRunnable(private val activity: AVChatActivity):Runnable {
    override fun run(){
        AVChatStatusManager.status = AVChatStatusManager.Status.IDLE
        activity.revertSpeedDatingOrHideAndResetAllStates()
    }
}
