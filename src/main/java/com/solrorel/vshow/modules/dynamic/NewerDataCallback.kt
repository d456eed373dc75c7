/*
 * Handles each page of new users loaded for SquareActivity. On success it fills newerList,
 * pre-selects users into chatUpList and refreshes the chat-up layout. On failure it steps the page
 * back. Every path ends by setting the load status, which stays normal unless the page was empty
 * or the request failed.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.CheckBox
import com.solrorel.vshow.R
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus

internal class NewerDataCallback(
    private val activity: SquareActivity
) :(NewUserList)->Unit {

    override fun invoke(data: NewUserList) {
        var mode = LoadStatus.STATUS_NORMAL
        if (data.requestErrorCode == ErrorCode.NO_ERROR) {
            // Page 1 is a fresh load: old rows are dropped and the guild id from the response is
            // stored. It also decides whether select-all is offered, since the pager's single page
            // never fires a page selection.
            if (activity.newerPage == 1) {
                activity.newerList.clear()
                PreferencesManager.editUserInfo().setUserGuildId(data.union_id).apply()
                activity.findViewById<CheckBox>(R.id.massButton).visibility = if (PreferencesManager.userGender == 2 && data.union_id > 0) View.VISIBLE else View.GONE
            }
            val ld = data.data
            // An empty page marks the end of the list, and the adapter is still refreshed so a
            // cleared first page shows as empty.
            if (ld.isNullOrEmpty()) {
                mode = LoadStatus.STATUS_NO_MORE_DATA
                activity.newerAdapter.notifyDataSetChanged()
            } else {
                // Skip users that were already chatted up
                val newbie = ld.filter { !activity.alreadyChatUpList.contains(it) }
                if (newbie.isEmpty()) {
                    // Nothing new on this page, load the next one
                    activity.newerAdapter.notifyDataSetChanged()
                    // The next request is posted to run after this callback returns, and the
                    // status set below stays normal meanwhile.
                    activity.newerRecyclerView2.postDelayed({
                        activity.newerPage++
                        activity.getNewerData()
                    }, 500)
                } else {
                    activity.newerList.addAll(newbie)
                    activity.newerAdapter.notifyDataSetChanged()
                }
            }

            // Whenever fewer than maxSelectCount are chosen, chatUpList is refilled from the top
            // of newerList, replacing any manual picks. Example: with a maximum of 10, 3 chosen
            // and 25 loaded, it takes the first 10; with 6 loaded, it takes all 6.
            if (activity.chatUpList.size < activity.maxSelectCount) {
                activity.findViewById<CheckBox>(R.id.massButton).isChecked = true
                activity.chatUpList.clear()
                if (activity.newerList.size > activity.maxSelectCount) {
                    activity.chatUpList.addAll(activity.newerList.subList(0, activity.maxSelectCount))
                } else {
                    activity.chatUpList.addAll(activity.newerList)
                }
            }
            activity.checkSquareLayout()
        } else {
            // Stepping back lets a retry request the page that failed; page 1 stays as it is.
            if (activity.newerPage > 1) {
                activity.newerPage--
            }
            mode = LoadStatus.STATUS_LOAD_FAILED
        }
        activity.newerRecyclerView2.setLoadStatus(mode)
    }
}
