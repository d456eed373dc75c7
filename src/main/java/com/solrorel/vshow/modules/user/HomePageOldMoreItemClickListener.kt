/*
 * Dispatches the items of the home page's more sheet by id: 2 toggles the blacklist, 3 opens a
 * report, 4 edits the remark and 5 unfollows, while other ids do nothing.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.SelectDialog

class HomePageOldMoreItemClickListener(private val activity: HomePageOldActivity) :BSheetDialog.OnItemClickListener{
    override fun onItemClick(id: Int) {
        when (id) {
            // If isBlack is 0, the user is added only after the confirm dialog returns position 0;
            // otherwise removal runs at once with no prompt.
            2 //黑名单操作
            -> if (activity.user!!.isBlack == 0) {
                SelectDialog.Builder(activity)
                        .setMessage(R.string.add_blacklist_sure)
                        .setListener { position, _ ->
                            if (position == 0) //确认
                                activity.addBlackList()
                        }
                        .build().show()
            } else activity.removeBlackList()
            3 //举报
            -> ReportActivity.to(activity, "homepage", activity.uid.toString(), activity.uid)
            4 //编辑备注
            -> activity.editMark()
            5//取消关注
            -> post(activity, "user-fav/delete")
                            .addParam("fuid", activity.uid)
                            .start {
                                // On success fav becomes 0 before followUser receives it, the
                                // follow button reappears, and the chat nickname is reset to
                                // originNickname.
                                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                    activity.fav = 0
                                    activity.findViewById<TextView>(R.id.followButton).visibility = View.VISIBLE
                                    DynamicManager.followUser(activity, activity.uid.toString(), activity.fav)
                                    activity.getDataFromServer()
                                    MessageManager.getInstance().updateNickname(activity.uid, activity.user!!.originNickname)
                                }
                            }
        }
    }
}
