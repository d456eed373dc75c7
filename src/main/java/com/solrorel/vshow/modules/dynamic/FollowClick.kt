/*
 * Follows the author of the holder's dynamic once the identity callback reports true. It posts the
 * author's uid to the follow endpoint, and only when the response has no error does it hide the
 * follow control and tell DynamicManager.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode

class FollowClick(private val holder: DynamicViewHolder) : (View) -> Unit {
    override fun invoke(itemView: View) {
        UserHelper.checkIdentity(holder.activity) {
            if (it) {
                post(holder.activity, "user-fav/create").addParam(
                        "fuid",
                        holder.dynamic.created_by_user.uid
                ).start { response: BaseResponseEntity ->
                    if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Nothing changes on failure, so the control stays visible and the user
                        // can tap again.
                        holder.itemDynamicFollow.visibility = View.GONE
                        DynamicManager.followUser(
                                holder.activity,
                                holder.dynamic.created_by_user.uid.toString(),
                                1
                        )
                    }
                }
            }
        }
    }
}
