package com.solrorel.vshow.modules.main

import android.content.Context
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatUpManager

/**
 * Actions on a user row of the newcomer list.
 */
object SquarePageUtils {

    /**
     * Opens the chat with the user once they have been chatted up (isFirstChat 1). Before that the
     * chat-up picker comes first, and a sent greeting marks the user as chatted, so the row shows
     * the chat icon when it is bound again. Does nothing without a context.
     */
    fun sendMessage(context: Context?, info: NewUserList.UserInfo) {
        if (context == null) {
            return
        }
        if (info.isFirstChat == 1) {
            ChatActivity.to(context, info.uid, info.avatar, info.nickname)
        } else {
            // The chat-up dialog needs the hosting RootActivity.
            ChatUpManager.getInstance().chatUp(context as RootActivity, info.uid, info.avatar, info.nickname) {
                if (it) {
                    info.isFirstChat = 1
                }
            }
        }
    }
}
