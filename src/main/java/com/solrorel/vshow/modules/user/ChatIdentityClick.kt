/*
 * After a passing identity check, opens ChatActivity with the viewed user's uid and two empty
 * strings as the remaining arguments.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import com.solrorel.vshow.modules.chat.ChatActivity

class ChatIdentityClick(private val activity: HomePageActivity) : (View) -> Unit {
    override fun invoke(p1: View) {
        UserHelper.checkIdentity(activity) {
            if (it) {
                ChatActivity.to(activity, activity.uid, "", "")
            }
        }
    }
}
