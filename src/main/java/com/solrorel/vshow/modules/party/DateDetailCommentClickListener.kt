/*
 * Opens the comment input through activity.comment() after a successful identity check, so
 * unverified users never reach it.
 */
package com.solrorel.vshow.modules.party

import android.view.View
import com.solrorel.vshow.modules.user.UserHelper

class DateDetailCommentClickListener(private val activity: DateDetailActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        UserHelper.checkIdentity(activity) { isGoodIdentity: Boolean ->
            if (isGoodIdentity) {
                activity.comment()
            }

        }
    }

}
