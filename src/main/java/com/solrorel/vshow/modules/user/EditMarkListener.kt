/*
 * Saves a remark name for the viewed user from an input dialog. It posts the name to the server
 * and, on success, updates the name views, reloads the page and syncs the name into chat messages.
 * On failure the shown name goes back to the previous one. A blank input clears the remark and
 * falls back to the original nickname.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.InputDialog

/** 编辑备注 */
class EditMarkListener(private val activity: HomePageOldActivity):InputDialog.OnSelectedListener{
    override fun onSelected(selectId: Int, inputText: String) {
        // Only selectId 1 submits, and other choices are ignored.
        if (selectId == 1 && inputText != null) {
            val preNickname = activity.user!!.nickname
            val nickname = inputText.trim()
            // A name that is unchanged after trimming sends no request.
            if (preNickname != nickname) {

                post(activity, "user/set-note")
                        .addParam("uid", activity.uid)
                        .addParam("note_name", nickname)
                        .start {
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                ToastUtils.showToast(R.string.save_success)
                                // An empty remark shows originNickname instead, and either name is
                                // passed through OtherUtil.bSubstring with 16.
                                activity.findViewById<TextView>(R.id.showNameView).text = OtherUtil.bSubstring(if (nickname.isEmpty()) activity.user!!.originNickname else nickname, 16)
                                // With a remark set, the original nickname appears in brackets
                                // beside it, so remark Tom for originNickname Tim shows (Tim);
                                // without a remark that view is hidden.
                                if (nickname.isNotEmpty()) {
                                    activity.findViewById<TextView>(R.id.nicknameView).visibility = View.VISIBLE
                                    activity.findViewById<TextView>(R.id.nicknameView).text = "(${activity.user!!.originNickname})"
                                } else {
                                    activity.findViewById<TextView>(R.id.nicknameView).visibility = View.GONE
                                }
                                activity.getDataFromServer()
                                MessageManager.getInstance().updateNickname(activity.uid, if (nickname.isNotEmpty()) nickname else activity.user!!.originNickname)
                            } else {
                                activity.findViewById<TextView>(R.id.showNameView).text = OtherUtil.bSubstring(preNickname, 16)
                                ToastUtils.showToast(R.string.save_failure)
                            }
                        }

            }
        }
    }
}
