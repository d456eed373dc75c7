/*
 * Click handler that, after a passing identity check, marks the home page for refresh, closes the
 * floating menu and starts AddPartyActivity.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.view.View
import com.solrorel.vshow.modules.party.AddPartyActivity

class AddPartyClick(private val activity: HomePageActivity) : (View) -> Unit {
    override fun invoke(p1: View) {

        UserHelper.checkIdentity(activity) {
            // On a false result nothing happens and the menu stays open.
            if (it) {
                activity.needRefresh = true
                activity.floatMenu!!.close(true)
                activity.startActivity(Intent(activity, AddPartyActivity::class.java))
            }
        }

    }
}
