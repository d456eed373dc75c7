/*
 * Handles the chat "more" sheet by position. Positions 0 and 3 open the user's home page and the
 * report screen for chatUid. Positions 1 and 2 first ask for confirmation in a SelectDialog and
 * then either clear the chat or add the user to the blacklist. Any other id does nothing.
 */
package com.solrorel.vshow.modules.chat

import com.solrorel.vshow.R
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.SelectDialog

class ChatMoreItemListener(private val chatActivity: ChatActivity) : BSheetDialog.OnItemClickListener {

    override fun onItemClick(id: Int) {
        when (id) {
            0 -> HomePageActivity.to(chatActivity, chatActivity.chatUid)
            1 -> SelectDialog.Builder(chatActivity)
                    .setMessage(R.string.clear_chat_sure)
                    .setListener { index, _ ->
                        if (index == 0) {
                            chatActivity.chatMessageManager.deleteChat(chatActivity.chatUid)
                        }
                    }
                    .build()
                    .show()
            2 -> SelectDialog.Builder(chatActivity)
                    .setMessage(R.string.add_blacklist_sure)
                    .setListener { index, _ ->
                        if (index == 0) {
                            chatActivity.addBlackList()
                        }
                    }
                    .build()
                    .show()
            // Here chatUid is passed twice, once as a string and once in its own type.
            3 -> ReportActivity.to(chatActivity, "msg", chatActivity.chatUid.toString(), chatActivity.chatUid)
        }
    }

}
