package com.solrorel.vshow.modules.avchat

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.util.OtherUtil

/**
 * Click on the price button of the pre-dating screen: opens the per-minute price dialog and shows
 * the price the server saved on the button.
 */
class ChangeChatCoinsClickListener(private val activity: AVChatActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        // One dialog per screen, kept so that closeShowingDialogs can dismiss it.
        val dialog = activity.changeChatCoinsDialog ?: ChangeChatCoinsDialog(activity).also {
            activity.changeChatCoinsDialog = it
        }
        dialog.show { price ->
            activity.findViewById<TextView>(R.id.changeChatCoinsButton).text =
                activity.getString(R.string._chat_coins, OtherUtil.format3Num(price))
        }
    }
}
