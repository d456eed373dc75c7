/*
 * Handles the homepage's add-tag click: once UserHelper.checkIdentity answers true, AddTagActivity
 * opens for a result with request code 42; a false answer does nothing.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.view.View

internal class HomePageAddTagClick(private val activity: HomePageActivity) :
    (View) -> Unit {
    override fun invoke(view: View) {
        UserHelper.checkIdentity(activity) { flag ->
            if (flag) {
                // needRefresh is cleared because the result comes back through request code 42.
                activity.needRefresh = false
                // Unlike the dynamic and party editors, this one is started for a result.
                activity.startActivityForResult(Intent(
                        activity,
                        AddTagActivity::class.java
                    ), 42)
            }
        }
    }
}
