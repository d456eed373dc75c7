/*
 * Acts only when the activity's intent has the invalid extra set to true. It tries to bring the
 * main task forward, ignoring any failure, and sends this activity's task to the back. After 100
 * ms it sends the task back again if the extra is still set.
 */
package com.solrorel.vshow.modules.avchat

import android.app.ActivityManager

class AVChatActivityResumeRunnable(
    private val activity: AVChatActivity
) : Runnable {

    override fun run() {
        if (activity.intent.getBooleanExtra("invalid", false)) {
            try {
                activity.activityManager.moveTaskToFront(AVChatManager.getMainTaskId(),
                    ActivityManager.MOVE_TASK_NO_USER_ACTION)
            } catch (ignored: Throwable) {
            }
            activity.moveTaskToBack(true)
            // Check again shortly after, in case the activity was brought back to the front
            activity.window.decorView.postDelayed({
                if (activity.intent.getBooleanExtra("invalid", false)) {
                    activity.moveTaskToBack(true)
                }
            }, 100)
        }
    }
}
