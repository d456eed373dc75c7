/*
 * Stores the fetched user's gender, avatar, nickname and union_id only when the request succeeded.
 * A failure leaves the saved values untouched.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode

object UserInfoCallback : (User) -> Unit {
    override fun invoke(it: User) {
        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
            // All four values go through one editor and are written together by apply.
            PreferencesManager.editUserInfo()
                    .setUserGender(it.gender)
                    .setUserAvatar(it.avatar)
                    .setUserNickname(it.nickname)
                    .setUserGuildId(it.union_id)
                    .apply()
        }
    }
}
