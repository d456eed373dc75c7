/*
 * Opens the gift dialog on click. It calls showDialog and hideKeyboard on the chat input view,
 * shows giftDialog, hides chatFemaleFastLayout and the input view, and sets the list's bottom
 * margin to 300 dp.
 */
package com.solrorel.vshow.modules.chat

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.ChatInputView

class GiftDialogClickListener(private val activity: ChatActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        activity.findViewById<ChatInputView>(R.id.chatInputView).showDialog()
        activity.findViewById<ChatInputView>(R.id.chatInputView).hideKeyboard()
        activity.giftDialog.show()
        activity.findViewById<ConstraintLayout>(R.id.chatFemaleFastLayout).visibility = View.GONE
        activity.findViewById<ChatInputView>(R.id.chatInputView).visibility = View.GONE
        activity.setRecyclerBottomMargin(ScreenUtil.dp2px(300))
        // isGiftDialogShow becomes true only 100 ms later, posted on the input view, not at once.
        activity.findViewById<ChatInputView>(R.id.chatInputView).postDelayed({ activity.isGiftDialogShow = true }, 100)
    }
}
