/*
 * Handles a tap by opening HomePageActivity for the bound user's uid, with the owning fragment's
 * context and no third argument.
 */
package com.solrorel.vshow.modules.main

import android.view.View

import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.user.HomePageActivity

class NearHomePageClick(
        private val adapter: IndexNewerFragment.NearAdapter,
        private val user: NewUserList.UserInfo
) : Function1<View, Unit> {

    override fun invoke(p1: View) {
        HomePageActivity.to(adapter.fragment.context!!, user.uid)
    }
}
