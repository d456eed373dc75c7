/*
 * After a passing identity check, closes the floating menu and calls addPhoto; unlike the other
 * add handlers it leaves needRefresh unchanged.
 */
package com.solrorel.vshow.modules.user

import android.view.View

class AddPhotoClick(private val activity: HomePageActivity) : (View) -> Unit {
    override fun invoke(p1: View) {

        UserHelper.checkIdentity(activity) {
            if (it) {
                activity.floatMenu!!.close(true)
                activity.addPhoto()
            }
        }

    }
}
