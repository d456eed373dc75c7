/*
 * Handles a tap on a favourites-list row's status button. For a user whose isFav is 1, it sends a
 * user-fav/delete request and, on success, removes the row from the activity's favList and from
 * the adapter. The button is disabled and a loading popup is shown while the request runs, and
 * both are undone whatever the result. Taps on users whose isFav is not 1 do nothing.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.User
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.NoDoubleClickListener
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus

class FavAdapterUnfavClick(private val adapter: FansAndFavActivity.FavAdapter,
                           private val user: User,
                           private val holder: FansAndFavActivity.FavViewHolder,
                           private val position: Int,
                           interval: Int) : NoDoubleClickListener(interval) {
    override fun onNoDoubleClick(v: View) {
        if (user.isFav == 1) {
            holder.favOrFansStatus.isEnabled = false
            PopLoading.show(adapter.activity)
            post(adapter.activity, "user-fav/delete")
                    .addParam("fuid", user.uid)
                    .start { response: BaseResponseEntity ->
                        if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                            // The size check keeps a stale position from making removeAt throw
                            // once the list has already shrunk.
                            if (adapter.activity.favList.size > position) {
                                adapter.activity.favList.removeAt(position)
                            }

                            if (adapter.activity.favList.isNotEmpty()) {
                                adapter.notifyItemRemoved(position)
                                // Each handler keeps the position it was built with, so the rows
                                // after the removed one are rebound to pick up their shifted
                                // positions; for example, removing position 2 of 5 rebinds
                                // positions 2 and 3 of the 4 left.
                                adapter.notifyItemRangeChanged(position, adapter.itemCount - position)
                            } else {
                                // With the last favourite gone, the list switches to its
                                // no-more-data status instead of animating a removal.
                                adapter.activity.favRecyclerView2.setLoadStatus(
                                        LoadStatus.STATUS_NO_MORE_DATA, true)
                            }
                        }
                        PopLoading.dismiss(adapter.activity)
                        holder.favOrFansStatus.isEnabled = true
                    }
        }
    }
}
