/*
 * Starts an outgoing call with datingIn(false) and shows the annHint text in its callback.
 */
package com.solrorel.vshow.modules.avchat

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R

class CallAction(private val activity: AVChatActivity) : ()->Unit {
    override fun invoke() {
        activity.datingIn(false) {
            activity.findViewById<TextView>(R.id.annHint).visibility = View.VISIBLE
        }
    }
}
