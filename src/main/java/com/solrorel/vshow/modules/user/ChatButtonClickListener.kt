/*
 * Handles the bottom chat button: after a passing identity check, chatUp chooses between a quick
 * common-words dialog and opening the chat screen for the viewed uid.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.widgets.CommonWordsDialog

/** 底部聊天按钮点击事件 */
internal class ChatButtonClickListener(private val activity: HomePageOldActivity):(View) -> Unit {
    override fun invoke(v: View) {
        UserHelper.checkIdentity(activity) { check ->
            if (check) {
                if (activity.chatUp == 0) {
                    CommonWordsDialog(activity).show { text ->
                        if (text != null && activity.user != null) {
                            activity.sendText(text)
                        }
                    }
                } else {
                    ChatActivity.to(activity, activity.uid, "", "")
                }
            }
        }
    }
}
