/*
 * Switches the main pager to page 3 only after UserHelper reports a successful identity check. A
 * failed check leaves the current page unchanged.
 */
package com.solrorel.vshow.modules.main

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.widgets.BugFixedViewPager

class IdentityCheckClickHandler(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        UserHelper.checkIdentity(activity) { isSuc ->
            if (isSuc) {
                // Passing false jumps to the page without a scroll animation.
                activity.findViewById<BugFixedViewPager>(R.id.viewPager).setCurrentItem(3, false)
            }
        }
    }
}
