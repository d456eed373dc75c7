/*
 * Keeps SquareActivity.chatUpList in step with a new-user row's checkbox, capping it at
 * maxSelectCount, and refreshes the count on the chat-up button after every change.
 */
package com.solrorel.vshow.modules.dynamic

import android.widget.CompoundButton
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.util.ToastUtils

internal class NewerCheckChangeListener(
    private val adapter: SquareActivity.NewerAdapter,
    private val data: NewUserList.UserInfo,
    private val holder: SquareActivity.NewerViewHolder
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val activity = adapter.activity
        if (isChecked) {
            val isExists = activity.chatUpList.any { it.uid == data.uid }
            if (!isExists) {
                // At the cap the tick is refused. Resetting the checkbox re-enters this listener
                // with isChecked false, and that remove finds nothing to drop. Example: with
                // maxSelectCount 5 and 5 selected, a sixth tick shows the tip and unticks the box.
                if (activity.chatUpList.size >= activity.maxSelectCount) {
                    val tip = activity.getString(R.string.chat_up_tip, activity.maxSelectCount)
                    ToastUtils.showToast(tip)
                    holder.checkBox.isChecked = false
                } else {
                    activity.chatUpList.add(data)
                }
            }
        } else {
            activity.chatUpList.remove(data)
        }
        val squareChatUpButton = activity.findViewById<TextView>(R.id.squareChatUpButton)
        squareChatUpButton.text = activity.getString(R.string.square_chat_up, activity.chatUpList.size)
    }
}
