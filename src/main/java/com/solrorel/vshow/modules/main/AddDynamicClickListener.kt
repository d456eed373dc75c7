/*
 * Opens AddDynamicActivity when UserHelper.checkIdentity gives its callback true; unlike
 * ActionDynamicClick it never touches the float menu. The callback's it is that boolean, not the
 * clicked view.
 */
package com.solrorel.vshow.modules.main

import android.content.Intent
import android.view.View

import com.solrorel.vshow.modules.dynamic.AddDynamicActivity
import com.solrorel.vshow.modules.user.UserHelper

/**
 * 发布动态
 */
class AddDynamicClickListener(private val owner: IndexDynamicFragment) {

    operator fun invoke(it: View) {
        UserHelper.checkIdentity(owner.context!!) {
            if (!it) return@checkIdentity
            owner.startActivity(
                Intent(owner.context, AddDynamicActivity::class.java)
            )
        }
    }
}
