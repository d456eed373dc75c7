package com.solrorel.vshow.modules.dynamic

import android.view.View

import com.solrorel.vshow.R
import com.solrorel.vshow.model.SearchUserList
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatUpManager
import com.solrorel.vshow.modules.user.CommentUserViewHolder

/**
 * Chat button of a recommended-user row: opens the chat once the user has been chatted up
 * (isFirstChat 1), otherwise chats them up first.
 */
class FavClickListener(
        private val adapter: DynamicAdapter,
        private val user: SearchUserList.UserInfo,
        private val holder: CommentUserViewHolder
) : (View) -> Unit {

    override fun invoke(it: View) {
        if (user.isFirstChat == 1) {
            ChatActivity.to(adapter.activity, user.uid, user.avatar, user.nickname)
        } else {
            // On a successful chat-up the icon and the flag switch, so the next tap opens the chat.
            ChatUpManager.getInstance().chatUp(adapter.activity, user.uid, user.avatar, user.nickname) {
                if (it) {
                    holder.itemNearFav.setImageResource(R.drawable.ic_siliao_shouye)
                    user.isFirstChat = 1
                }
            }
        }
    }
}
