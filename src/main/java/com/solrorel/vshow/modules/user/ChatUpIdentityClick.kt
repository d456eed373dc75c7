/*
 * Identity-checked click that shows a CommonWordsDialog and sends the picked phrase through the
 * home page's sendText.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.widgets.CommonWordsDialog

class ChatUpIdentityClick(private val activity: HomePageActivity) : (View) -> Unit {
    override fun invoke(p1: View) {

        UserHelper.checkIdentity(activity) {

            // Stops on a failed check, or when chatUp is nonzero while the stored userGender is 2,
            // since && binds tighter than ||.
            if (!it || activity.chatUp != 0 && PreferencesManager.userGender == 2) {
                return@checkIdentity
            }

            val chatUpDialog = CommonWordsDialog(activity)
            chatUpDialog.show {
                if (it != null && activity.user != null) {
                    activity.sendText(it)
                }
            }
        }

    }
}
