/*
 * Profile button handler that runs after a true identity check. On the user's own page it opens
 * EditInformationActivity with request code 22; on another user's page it calls more() once that
 * user is loaded.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.view.View
import com.solrorel.vshow.modules.persistence.PreferencesManager

internal class HomePageProfileButtonClick(private val activity: HomePageActivity) :
    (View) -> Unit {
    override fun invoke(view: View) {
        UserHelper.checkIdentity(activity) { flag ->
            if (flag) {
                // Own page opens the profile editor, other pages the "more" menu
                if (activity.uid == PreferencesManager.uid) {
                    val intent = Intent(
                        activity,
                        EditInformationActivity::class.java
                    )
                    activity.startActivityForResult(intent, 22)
                } else {
                    // more() is skipped while user is still null.
                    if (activity.user != null) {
                        activity.more()
                    }
                }
            }
        }
    }
}
