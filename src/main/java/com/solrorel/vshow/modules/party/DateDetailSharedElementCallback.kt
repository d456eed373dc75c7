/*
 * Once the shared-element transition into DateDetailActivity ends, and only on entry with the
 * "comment" action, this runs the activity's comment() step after a delay.
 */
package com.solrorel.vshow.modules.party

import android.view.View
import androidx.core.app.SharedElementCallback
import com.google.android.material.appbar.AppBarLayout
import com.solrorel.vshow.R

class DateDetailSharedElementCallback(private val activity: DateDetailActivity) : SharedElementCallback() {
    override fun onSharedElementEnd(sharedElementNames: MutableList<String>?, sharedElements: MutableList<View>?, sharedElementSnapshots: MutableList<View>?) {
        super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots)
        if (activity.action == "comment" && activity.isEnter) {
            // Posted on the app bar view so that comment() runs 300 ms after the transition
            // settles.
            activity.findViewById<AppBarLayout>(R.id.appBarLayout).postDelayed({
                activity.comment()
            }, 300)
        }
    }
}
