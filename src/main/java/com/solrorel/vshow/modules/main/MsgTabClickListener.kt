/*
 * Handles clicks on the message tab, which is pager page 2. It keeps click timing in activity
 * fields.
 */
package com.solrorel.vshow.modules.main

import android.view.View
import android.widget.ImageView
import com.solrorel.vshow.R
import com.solrorel.vshow.widgets.BugFixedViewPager

class MsgTabClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Two clicks within 300 ms while page 2 is showing count as a double tap, which jumps to
        // unread messages.
        if (activity.findViewById<BugFixedViewPager>(R.id.viewPager).currentItem == 2 && System.currentTimeMillis() - activity.lastClickAt < 300 && activity.findViewById<BugFixedViewPager>(R.id.viewPager).currentItem == 2) {
            (activity.fragments[2] as IndexMsgFragment).jumpToUnread()
        }
        if (activity.findViewById<BugFixedViewPager>(R.id.viewPager).currentItem != 2) {
            if (activity.newMoney == 1) {
                // The dialog is posted 100 ms later, and newMoney is cleared inside that delayed
                // block, so it shows once per flag.
                activity.findViewById<ImageView>(R.id.msgTab).postDelayed({
                    FemaleMessageDialog(activity)
                            .show()
                    activity.newMoney = 0
                }, 100)
            }
            activity.findViewById<BugFixedViewPager>(R.id.viewPager).setCurrentItem(2, false)
            activity.checkTime = System.currentTimeMillis()
        }
        // Recorded on every click so the next click can be measured against this one.
        activity.lastClickAt = System.currentTimeMillis()
    }
}
