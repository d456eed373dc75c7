/*
 * Handles a tap on a nearby row's chat button. A user with isFirstChat equal to 1 opens
 * ChatActivity directly; any other user gets a chat-up request through ChatUpManager first.
 */
package com.solrorel.vshow.modules.main

import android.view.View

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatUpManager
import com.solrorel.vshow.modules.user.CommentUserViewHolder

class NearChatClick(
        private val adapter: IndexNewerFragment.NearAdapter,
        private val user: NewUserList.UserInfo,
        private val holder: CommentUserViewHolder
) : Function1<View, Unit> {

    override fun invoke(it: View) {
        if (user.isFirstChat == 1) {
            ChatActivity.to(adapter.fragment.context!!, user.uid, user.avatar, user.nickname)
        } else {
            ChatUpManager.getInstance().chatUp(adapter.fragment.context!! as RootActivity, user.uid, user.avatar, user.nickname) {
                // On success the button icon is swapped and isFirstChat becomes 1, so the next tap
                // on this row goes straight to ChatActivity.
                if (it) {
                    holder.itemNearFav.setImageResource(R.drawable.ic_siliao_shouye)
                    user.isFirstChat = 1
                }
            }
        }
    }
}
