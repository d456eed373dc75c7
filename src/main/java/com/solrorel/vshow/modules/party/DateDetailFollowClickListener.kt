/*
 * Follows the creator of the shown date after an identity check by posting their uid to
 * user-fav/create. Only on NO_ERROR does it hide the follow button and tell both DateManager and
 * DynamicManager that this uid is now followed.
 */
package com.solrorel.vshow.modules.party

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode

class DateDetailFollowClickListener(private val activity: DateDetailActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        UserHelper.checkIdentity(activity) { isGoodIdentity: Boolean ->
            if (isGoodIdentity) {
                // activity.date must already be loaded, since the `!!` throws if it is null.
                activity.post("user-fav/create")
                        .addParam("fuid", activity.date!!.created_by_user.uid)
                        .start { response: BaseResponseEntity ->
                            if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                                activity.findViewById<TextView>(R.id.itemDateFollow).visibility = View.GONE
                                // The uid goes to both managers as a string with state 1, so both
                                // lists mark the user as followed.
                                DateManager.followUser(activity, activity.date!!.created_by_user.uid.toString(), 1)
                                DynamicManager.followUser(activity, activity.date!!.created_by_user.uid.toString(), 1)
                            }
                        }
            }
        }
    }

}
