/*
 * Handles the visit permission check result through the activity and start time held by outer. On
 * success it clears showVipMask, reloads visitor data, then branches on data.type: "tips" and
 * "no_process" hide the open-VIP layout and call seeVisitor, with "tips" also toasting the intro.
 * "modal" raises the mask and, after a delay measured from outer.t, fills the VIP texts. Any other
 * type, and any error code, sends the pager back to page 0.
 */
package com.solrorel.vshow.modules.user

import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.model.CheckService
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BugFixedViewPager

internal class CheckServiceCallback(private val outer: CheckPermissionCallback) : (CheckService) -> Unit {
    override fun invoke(checkService: CheckService) {
        if (checkService.requestErrorCode == ErrorCode.NO_ERROR) {
            // Cleared first so that only the modal branch leaves the mask flag set.
            outer.activity.showVipMask = false
            outer.activity.getVisitorData()
            when (checkService.data.type) {
                "tips" -> {
                    ToastUtils.showToast(checkService.data.intro)
                    outer.activity.findViewById<LinearLayout>(R.id.fansAndFavOpenVipLayout)
                        .visibility = View.INVISIBLE
                    outer.activity.seeVisitor()
                    return
                }
                "modal" -> {
                    // Set at once, while the texts and layout change only after the delay.
                    outer.activity.showVipMask = true
                    // Show the VIP mask no earlier than 400 ms after the check started
                    var dt = 400 - (SystemClock.elapsedRealtime() - outer.t)
                    // Example: a check started 150 ms ago gives dt = 250; one started 500 ms ago
                    // gives -100, clamped to 1 ms so the block runs almost at once.
                    if (dt <= 0) dt = 1L
                    outer.activity.findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager)
                        .postDelayed({
                            outer.activity.findViewById<TextView>(R.id.vipTitle)
                                .text = checkService.data.unlockText
                            outer.activity.findViewById<TextView>(R.id.vipHint)
                                .text = checkService.data.intro
                            outer.activity.findViewById<TextView>(R.id.vipOpen)
                                .text = checkService.data.openVipButton
                            outer.activity.findViewById<TextView>(R.id.vipClose)
                                .text = checkService.data.buttonText
                            // current is read when the delayed block runs, so the layout appears
                            // only if page 2 is showing then.
                            if (outer.activity.current == 2) {
                                outer.activity.findViewById<LinearLayout>(R.id.fansAndFavOpenVipLayout)
                                    .visibility = View.VISIBLE
                            }
                        }, dt)
                    return
                }
                "no_process" -> {
                    outer.activity.findViewById<LinearLayout>(R.id.fansAndFavOpenVipLayout)
                        .visibility = View.INVISIBLE
                    outer.activity.seeVisitor()
                    return
                }
            }
            // Reached only for an unrecognised type, because each handled branch returns.
            outer.activity.findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager)
                .currentItem = 0
        } else {
            outer.activity.findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager)
                .currentItem = 0
        }
    }
}
