/*
 * Keeps the fragment's chatUpList in step with a row's checkbox. Checking adds the user unless
 * that uid is already listed or the list holds maxSelectCount users. Unchecking removes the user.
 * Every change ends with checkSquareLayout.
 */
package com.solrorel.vshow.modules.main

import android.widget.CompoundButton

import com.solrorel.vshow.R
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.user.CommentUserViewHolder
import com.solrorel.vshow.util.ToastUtils

class NearCheckListener(
        private val adapter: IndexNewerFragment.NearAdapter,
        private val user: NewUserList.UserInfo,
        private val holder: CommentUserViewHolder
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val fragment = adapter.fragment
        if (isChecked) {
            //添加
            var isExist = false
            // Duplicates are found by uid rather than by object, so a user whose uid is already
            // listed is never added twice.
            for (item in fragment.chatUpList) {
                if (user.uid == item.uid) {
                    isExist = true
                    break
                }
            }

            if (!isExist) {
                if (fragment.chatUpList.size >= fragment.maxSelectCount) {
                    val message = fragment.getString(R.string.chat_up_tip, fragment.maxSelectCount)
                    ToastUtils.showToast(message)
                    // Unticking the box calls this listener again with isChecked false. remove
                    // then finds no entry for this user to drop.
                    holder.itemNearSel.isChecked = false
                } else {
                    fragment.chatUpList.add(user)
                }
            }

        } else {
            //移除
            fragment.chatUpList.remove(user)
        }
        fragment.checkSquareLayout()
    }
}
