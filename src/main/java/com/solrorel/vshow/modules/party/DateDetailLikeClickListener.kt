/*
 * Toggles the like on the shown date after an identity check and a loaded date. It posts the
 * opposite of the current state to dynamic/like. Only on NO_ERROR does it refresh both managers,
 * swap the like icon and reload every DateLikeFragment. The state is read from
 * activity.date.like_at, both for the value sent and for the icon shown afterwards.
 */
package com.solrorel.vshow.modules.party

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode

class DateDetailLikeClickListener(private val activity: DateDetailActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        UserHelper.checkIdentity(activity) { isGoodIdentity: Boolean ->
            if (isGoodIdentity && activity.date != null) {
                // A positive like_at counts as liked, so it sends 0 to unlike. Zero or less sends
                // 1 to like.
                activity.post("dynamic/like")
                        .addParam("id", activity.dateId)
                        .addParam("created_in", "date")
                        .addParam("value", if (activity.date!!.like_at.toLong() > 0) 0 else 1)
                        .start(DynamicDetail::class.java) { response: DynamicDetail ->
                            if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                                DateManager.updateDynamic(activity, activity.dateId)
                                DynamicManager.updateDynamic(activity, activity.dateId)
                                // This repeats the test used for the request: a positive like_at,
                                // which sent 0, shows unLikeDrawable, and anything else shows
                                // likeDrawable.
                                if (activity.date!!.like_at.toLong() > 0) {
                                    activity.findViewById<TextView>(R.id.itemDateLikeText).setCompoundDrawables(activity.unLikeDrawable, null, null, null)
                                } else {
                                    activity.findViewById<TextView>(R.id.itemDateLikeText).setCompoundDrawables(activity.likeDrawable, null, null, null)
                                }
                                // Every DateLikeFragment reloads, so the list of likers follows
                                // the new state.
                                for (fragment in activity.fragments) {
                                    if (fragment is DateLikeFragment) {
                                        fragment.refresh()
                                    }
                                }
                            }
                        }
            }

        }
    }

}
