/*
 * Handles a comment tap once the identity callback reports true: outside the detail screen it
 * stops audio and calls toDynamicDetail with "comment", and inside it calls the detail activity's
 * comment().
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.modules.user.UserHelper

class CommentClick(private val holder: DynamicViewHolder) : (View) -> Unit {
    override fun invoke(itemView: View) {
        UserHelper.checkIdentity(holder.activity) {
            if (it) {
                if (holder.activity !is DynamicDetailActivity) {
                    holder.stopPlayAudio()
                    holder.toDynamicDetail("comment")
                } else (holder.activity as DynamicDetailActivity).comment()
            }
        }
    }
}
