package com.solrorel.vshow.modules.dynamic

import android.app.Activity
import android.content.Intent
import android.view.View

import com.solrorel.vshow.R
import com.solrorel.vshow.modules.match.MatchActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.widgets.AlertDialog

/**
 * Square entry card of the feed: opens matching when the login device status is 0 and shows the
 * receive-only notice when it is -1.
 */
class SquareClickListener(private val holder: DynamicAdapter.SquareViewHolder) : (View) -> Unit {

    override fun invoke(it: View) {
        val activity = holder.itemView.context as Activity
        // Disabled while the status request runs, so repeated taps start no second request.
        it.isEnabled = false
        UserHelper.getLoginDeviceStatus(activity) { status ->
            if (status == 0) {
                activity.startActivity(Intent(activity, MatchActivity::class.java))
            } else if (status == -1) {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.receive_msg_only)
                        .setMessage(R.string.receive_msg_only_prompt)
                        .setButtonText(R.string.i_know)
                        .build()
                        .show()
            }
            it.isEnabled = true
        }
    }
}
