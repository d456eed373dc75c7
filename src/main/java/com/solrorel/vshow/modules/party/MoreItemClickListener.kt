/*
 * Handles the bottom-sheet menu on the date detail screen. Item 0 toggles comment permission, item
 * 1 opens a report, and item 2 asks for confirmation and then toggles the date state. Each toggle
 * sends the flipped value to "date/store". Only after a NO_ERROR reply does it refresh DateManager
 * and DynamicManager, flip the activity's string field and update one view. On any other reply the
 * activity's state stays unchanged. Ids other than 0, 1 and 2 do nothing.
 */
package com.solrorel.vshow.modules.party

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.SelectDialog

class MoreItemClickListener(private val activity: DateDetailActivity, private val createUserId: Int) : BSheetDialog.OnItemClickListener {
    override fun onItemClick(id: Int) {
        when (id) {
            0 -> {
                activity.post("date/store")
                        .addParam("id", activity.dateId)
                        .addParam("comment_permission", if (activity.commentPermission == "1") 0 else 1)
                        .start {
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                DateManager.updateDynamic(activity, activity.dateId)
                                DynamicManager.updateDynamic(activity, activity.dateId)
                                // Flipped only after success so the field matches what the server
                                // stored; the comment text becomes visible when the new value is
                                // "0".
                                activity.commentPermission = if (activity.commentPermission == "1") "0" else "1"
                                activity.findViewById<TextView>(R.id.itemDateCommentText).visibility = if (activity.commentPermission == "0") View.VISIBLE else View.GONE
                            }
                        }
            }
            1 -> {
                ReportActivity.to(activity, "dynamic", activity.dateId, createUserId)
            }
            2 -> {
                SelectDialog.Builder(activity)
                        .setMessage(R.string.close_date_hint)
                        .setListener { index, _ ->
                            if (index == 0) {
                                activity.post("date/store")
                                        .addParam("id", activity.dateId)
                                        .addParam("date_state", if (activity.dateState == "1") 0 else 1)
                                        .start {
                                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                                DateManager.updateDynamic(activity, activity.dateId)
                                                DynamicManager.updateDynamic(activity, activity.dateId)
                                                activity.dateState = if (activity.dateState == "1") "0" else "1"
                                                // The status image is hidden when the new state is
                                                // "1" and shown otherwise, mirroring the flip above.
                                                activity.findViewById<ImageView>(R.id.itemDateStatus).visibility = if (activity.dateState == "1") View.GONE else View.VISIBLE
                                            }
                                        }
                            }
                        }.build().show()
            }
        }
    }
}
