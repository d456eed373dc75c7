package com.solrorel.vshow.modules.user

import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.widgets.BSheetDialog

/**
 * Sends the chat-up picked in the homepage's chat-up sheet: item 0 is the list's own text, any
 * other item the gift row with that gift id.
 */
class SendBubbleCallback(private val activity: HomePageActivity, private val list: ChatUpList) :
    BSheetDialog.OnItemClickListener {

    override fun onItemClick(id: Int) {
        val chatUp = if (id == 0) {
            ChatUpList.ChatUpText(list.content ?: "", 0, "text", "", 0)
        } else {
            list.data.firstOrNull { it.giftId == id } ?: return
        }
        activity.sendText(chatUp)
    }
}
