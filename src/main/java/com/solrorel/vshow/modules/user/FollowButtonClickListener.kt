/*
 * Handles the bottom follow button. After a passing identity check, and only while fav is 0, it
 * posts user-fav/create for the viewed uid. On success it marks the user followed, reloads the
 * page, hides the button and tells DynamicManager.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.net.http.ErrorCode

/** 底部关注按钮点击事件 */
internal class FollowButtonClickListener(private val activity: HomePageOldActivity):(View) -> Unit {
    override fun invoke(v: View) {
        UserHelper.checkIdentity(activity) { check ->
            if (!check)
                return@checkIdentity
            if (activity.fav == 0) {
                post(activity, "user-fav/create")
                        .addParam("fuid", activity.uid)
                        .start {
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                // fav is set to 1 before followUser so that call receives the new
                                // state.
                                activity.fav = 1
                                activity.getDataFromServer()
                                activity.findViewById<TextView>(R.id.followButton).visibility = View.GONE
                                DynamicManager.followUser(activity, activity.uid.toString(), activity.fav)
                            }
                        }
            }
        }
    }
}
