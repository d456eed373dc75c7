/*
 * On click, runs UserHelper's identity check for the activity and opens AddPartyActivity only when
 * the check reports true; otherwise nothing happens.
 */
package com.solrorel.vshow.modules.party

import android.content.Intent
import android.view.View
import com.solrorel.vshow.modules.user.UserHelper

internal class IdentityClickListener(private val activity: DateListActivity) :
    Function1<View, Unit> {
    override fun invoke(it: View) {
        UserHelper.checkIdentity(activity) {
            if (it) {
                activity.startActivity(Intent(activity, AddPartyActivity::class.java))
            }
        }
    }
}
