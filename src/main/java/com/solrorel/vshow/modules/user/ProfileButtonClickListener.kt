/*
 * Handles the bottom profile button: after a passing identity check, one's own page (uid equal to
 * the stored uid) opens profile editing, and otherwise the more menu opens once the user has
 * loaded.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.view.View
import com.solrorel.vshow.modules.persistence.PreferencesManager

/** 底部资料按钮点击事件 */
internal class ProfileButtonClickListener(private val activity: HomePageOldActivity):(View) -> Unit {
    override fun invoke(v: View) {
        UserHelper.checkIdentity(activity) { check ->
            if (check) {
                if (activity.uid == PreferencesManager.uid) //编辑资料
                    activity.startActivityForResult(Intent(activity, EditInformationActivity::class.java), 22)
                else if (activity.user != null) { //更多
                    activity.more()
                }
            }
        }
    }
}
