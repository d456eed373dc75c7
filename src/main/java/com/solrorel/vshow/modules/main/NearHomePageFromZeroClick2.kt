/*
 * Handles a tap the same way as NearHomePageFromZeroClick: it opens HomePageActivity for the
 * user's uid, passing 0 as third argument.
 */
package com.solrorel.vshow.modules.main

import android.view.View

import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.user.HomePageActivity

class NearHomePageFromZeroClick2(
        private val adapter: IndexNewerFragment.NearAdapter,
        private val user: NewUserList.UserInfo
) : Function1<View, Unit> {

    override fun invoke(p1: View) {
        HomePageActivity.to(adapter.fragment.context!!, user.uid, 0)
    }
}
