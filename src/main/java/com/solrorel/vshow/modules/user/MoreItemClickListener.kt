/*
 * Handles item ids from the home page's bottom-sheet menu, acting on the HomePageActivity passed
 * in through its user and uid: blacklisting, reporting, editing a mark and unfollowing. Ids other
 * than 2 to 5 are ignored.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.modules.party.DateManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.SelectDialog

class MoreItemClickListener(private val activity: HomePageActivity) : BSheetDialog.OnItemClickListener {

    override fun onItemClick(id: Int) {
        when (id) {
            2 -> {
                // When isBlack is 0 the add goes through a confirmation dialog; any other value
                // removes at once. user must be loaded here or the !! throws.
                if (activity.user!!.isBlack == 0) {
                    SelectDialog.Builder(activity)
                            .setMessage(R.string.add_blacklist_sure)
                            .setListener { p0, _ ->
                                if (p0 == 0) {
                                    activity.addBlackList()
                                }
                            }.build().show()
                } else {
                    activity.removeBlackList()
                }
            }
            3 -> ReportActivity.to(activity, "homepage", activity.uid.toString(), activity.uid)
            4 -> {
                activity.editMark()
            }
            5 -> {
                post(activity, "user-fav/delete")
                        .addParam("fuid", activity.uid)
                        .start {

                            // On success, clears fav locally, shows the follow button again,
                            // pushes the new state to the dynamic and date lists, reloads the page
                            // and resets the chat nickname to originNickname.
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                activity.fav = 0
                                val followButton = activity.findViewById<TextView>(R.id.followButton)
                                followButton.visibility = View.VISIBLE
                                DynamicManager.followUser(activity, activity.uid.toString(), activity.fav)
                                DateManager.followUser(activity, activity.uid.toString(), activity.fav)
                                activity.getDataFromServer()
                                MessageManager.instance.updateNickname(activity.uid, activity.user!!.originNickname)
                            }

                        }
            }
        }
    }
}
