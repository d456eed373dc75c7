/*
 * Handles a tap on a visitor-list row's follow button by sending a user-fav/create request with
 * the row user's uid. A loading popup is shown and the button disabled during the request. On
 * failure the button is only re-enabled; on success it is restyled as a greyed label and left
 * disabled.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import androidx.core.content.ContextCompat
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.User
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.PopLoading

class VisitorAdapterFollowClick(private val adapter: FansAndFavActivity.VisitorAdapter,
                                private val holder: FansAndFavActivity.FavViewHolder,
                                private val user: User) : Function1<View, Unit> {
    override fun invoke(v: View) {
        // Disabling before posting stops a second tap from sending another create request while
        // this one is pending.
        holder.favOrFansStatus.isEnabled = false
        PopLoading.show(adapter.activity)
        post(adapter.activity, "user-fav/create")
                .addParam("fuid", user.uid)
                .start { response: BaseResponseEntity ->
                    if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                        // A user whose isFollow is 1 gets the follow_each text, and any other
                        // value gets followed; the fans-list handler always uses follow_each.
                        holder.favOrFansStatus.text =
                                if (user.isFollow == 1) {
                                    adapter.activity.getString(R.string.follow_each)
                                } else {
                                    adapter.activity.getString(R.string.followed)
                                }

                        holder.favOrFansStatus.setTextColor(
                                ContextCompat.getColor(adapter.activity, R.color.mediumTextColor))
                        holder.favOrFansStatus.background =
                                adapter.activity.getDrawable(R.drawable.bg_stroke_ddd_radius_100)
                        holder.favOrFansStatus.isEnabled = false
                    } else {
                        holder.favOrFansStatus.isEnabled = true
                    }
                    // Runs after either branch, so the loading popup closes on success and failure
                    // alike.
                    PopLoading.dismiss(adapter.activity)
                }
    }
}
