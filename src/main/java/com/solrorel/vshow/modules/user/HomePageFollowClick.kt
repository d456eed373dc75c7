/*
 * Follow button handler that acts only after a true identity check and only while fav is 0,
 * posting user-fav/create for the viewed uid. On success it sets fav to 1, reloads the page, hides
 * the button and passes the new follow state to DynamicManager and DateManager.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.modules.party.DateManager
import com.solrorel.vshow.net.http.ErrorCode

internal class HomePageFollowClick(private val activity: HomePageActivity) :
    (View) -> Unit {
    override fun invoke(it: View) {
        UserHelper.checkIdentity(activity) { flag ->
            if (flag && activity.fav == 0) {
                activity.post("user-fav/create")
                    .addParam("fuid", activity.uid)
                    .start { apiResponse ->
                        if (apiResponse.requestErrorCode == ErrorCode.NO_ERROR) {
                            // fav is set before the manager calls, so both receive 1.
                            activity.fav = 1
                            activity.getDataFromServer()
                            activity.findViewById<TextView>(R.id.followButton).visibility =
                                View.GONE

                            DynamicManager
                                .followUser(activity, activity.uid.toString(), activity.fav)
                            DateManager
                                .followUser(activity, activity.uid.toString(), activity.fav)
                        }
                    }
            }
        }
    }
}
