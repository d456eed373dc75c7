/*
 * Floating-menu click for publishing a party: when UserHelper.checkIdentity hands its callback
 * true, it closes owner.floatMenu with true and starts AddPartyActivity; false leaves everything
 * as is.
 */
package com.solrorel.vshow.modules.main

import android.content.Intent
import android.view.View

import com.solrorel.vshow.modules.party.AddPartyActivity
import com.solrorel.vshow.modules.user.UserHelper

/**
 * 浮动菜单：发布聚会
 */
class ActionPartyClick(private val owner: IndexDynamicFragment) {

    operator fun invoke(it: View) {
        UserHelper.checkIdentity(owner.context!!) {
            if (!it)
                return@checkIdentity
            owner.floatMenu!!.close(true)
            owner.startActivity(
                Intent(owner.context, AddPartyActivity::class.java)
            )
        }
    }
}
