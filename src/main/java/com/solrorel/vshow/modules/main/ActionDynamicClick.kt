/*
 * Floating-menu click for publishing a moment: when UserHelper.checkIdentity hands its callback
 * true, it closes owner.floatMenu with true and opens AddDynamicActivity; on false nothing
 * happens.
 */
package com.solrorel.vshow.modules.main

import android.content.Intent
import android.view.View

import com.solrorel.vshow.modules.dynamic.AddDynamicActivity
import com.solrorel.vshow.modules.user.UserHelper

/**
 * 浮动菜单：发布动态
 */
class ActionDynamicClick(private val owner: IndexDynamicFragment) {

    operator fun invoke(it: View) {
        UserHelper.checkIdentity(owner.context!!) {
            if (!it)
                return@checkIdentity
            owner.floatMenu!!.close(true)
            owner.startActivity(
                Intent(owner.context, AddDynamicActivity::class.java)
            )
        }
    }
}
