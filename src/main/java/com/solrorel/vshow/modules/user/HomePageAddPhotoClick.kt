/*
 * Click handler that calls the activity's addPhoto only when UserHelper.checkIdentity passes a
 * true flag.
 */
package com.solrorel.vshow.modules.user

import android.view.View

internal class HomePageAddPhotoClick(private val activity: HomePageActivity) :
    (View) -> Unit {
    override fun invoke(view: View) {
        UserHelper.checkIdentity(activity) { flag ->
            if (flag) {
                activity.addPhoto()
            }
        }
    }
}
