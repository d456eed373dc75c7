/*
 * Sends a like for the holder's dynamic once the identity callback reports true. On success the
 * returned DynamicDetail supplies the new like state, which is copied into the local model before
 * the like row is redrawn.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode

class LikeClick(private val holder: DynamicViewHolder) : (View) -> Unit {
    override fun invoke(itemView: View) {
        UserHelper.checkIdentity(holder.activity) {
            if (it) {
                post(holder.activity, "dynamic/like").addParam("id", holder.dynamic.id).start(
                        DynamicDetail::class.java
                ) { resp ->
                    if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                        DynamicManager.updateDynamic(holder.activity, holder.dynamic.id)
                        // Only these three like fields are copied, and the rest of the local
                        // dynamic stays as it is. setLikes must run after all three are set.
                        holder.dynamic.like_at = resp.data.like_at
                        holder.dynamic.like_list_short = resp.data.like_list_short
                        holder.dynamic.like_count = resp.data.like_count
                        holder.setLikes()
                    }
                }
            }
        }

    }
}
