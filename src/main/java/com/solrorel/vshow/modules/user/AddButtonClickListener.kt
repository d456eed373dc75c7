/*
 * Handles the bottom add button: once the identity check reports true, the home page pager's
 * current page picks the action, page 0 opening the add-dynamic screen and page 1 adding a photo.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.modules.dynamic.AddDynamicActivity
import com.solrorel.vshow.widgets.BugFixedViewPager

/** 底部添加按钮点击事件 */
internal class AddButtonClickListener(private val activity: HomePageOldActivity):(View) -> Unit {
    override fun invoke(v: View) {
        UserHelper.checkIdentity(activity) { check ->
            if (check) {
                // Any other page index falls through and does nothing.
                when (activity.findViewById<BugFixedViewPager>(R.id.viewPager).currentItem) {
                    0 -> //发动态
                        activity.startActivity(Intent(activity, AddDynamicActivity::class.java))
                    1 -> //新增相册
                        activity.addPhoto()
                }
            }
        }
    }
}
