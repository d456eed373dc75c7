/*
 * Handles the homepage's add-party click: a true answer from UserHelper.checkIdentity sets
 * needRefresh and opens AddPartyActivity; a false one leaves the page untouched.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.view.View
import com.solrorel.vshow.modules.party.AddPartyActivity

internal class HomePageAddPartyClick(private val activity: HomePageActivity) :
    (View) -> Unit {
    override fun invoke(it: View) {
        UserHelper.checkIdentity(activity) { flag ->
            if (flag) {
                val intent = Intent(activity, AddPartyActivity::class.java)
                // Like the dynamic editor, needRefresh is set before AddPartyActivity starts.
                activity.needRefresh = true
                // This launch uses startActivity, so no result comes back to the homepage.
                activity.startActivity(intent)
            }
        }
    }
}
