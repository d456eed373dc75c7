/*
 * Runs when the gift dialog confirms. It first sets the chat list's bottom margin, then sends the
 * gift with its content if both are present.
 */
package com.solrorel.vshow.modules.chat

import com.solrorel.vshow.modules.gift.IGift
import com.solrorel.vshow.modules.gift.SendGiftHelper
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.ScreenUtil

class GiftConfirmHandler(private val chatActivity: ChatActivity) : (IGift?, String) -> Unit {

    override fun invoke(gift: IGift?, content: String) {
        // A null gift gets the 300dp margin; a chosen gift gets keyboardHeight plus 96dp.
        if (gift == null) {
            chatActivity.setRecyclerBottomMargin(ScreenUtil.dp2px(300))
        } else {
            chatActivity.setRecyclerBottomMargin(PreferencesManager.keyboardHeight + ScreenUtil.dp2px(96))
        }

        // An empty content string or a null gift skips sending, but the margin is still applied.
        if (content.isNotEmpty() && gift != null) {
            SendGiftHelper.sendGift(chatActivity.giftDialog, gift, content, chatActivity.chatUid, 1, ChatActivityInitGiftDialogResponseAction(chatActivity))
        }
    }

}
