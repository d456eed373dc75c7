/*
 * Handles the input dialog that sets a note name for the viewed user. Choice 1 with changed
 * trimmed text posts user/set-note. On success it updates the shown name, the bracketed original
 * nickname and the chat nickname, then reloads the page data. On failure it resets the shown name
 * to the one held before the edit.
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

internal class HomePageEditMarkListener(private val activity: HomePageActivity) :
    InputDialog.OnSelectedListener {
    override fun onSelected(selectId: Int, inputText: String) {
        // Only selectId 1 acts; any other choice does nothing.
        if (selectId == 1 && inputText != null) {
            val originNickname = activity.user!!.nickname
            val str = inputText.trim()
            // The comparison is made after trimming, so " x " against a current name "x" sends no
            // request.
            if (originNickname != str) {
                activity.post("user/set-note")
                    .addParam("uid", activity.uid)
                    .addParam("note_name", str)
                    .start { apiResponse ->
                        if (apiResponse.requestErrorCode == ErrorCode.NO_ERROR) {
                            ToastUtils.showToast(R.string.save_success)
                            // An empty note falls back to the user's original nickname
                            activity.findViewById<TextView>(R.id.showNameView).text =
                                OtherUtil.bSubstring(if (str.isEmpty()) activity.user!!.originNickname else str, 16)
                            // With a note set, the original nickname appears in brackets beside
                            // it; when the note is cleared that line is hidden.
                            if (str.isNotEmpty()) {
                                activity.findViewById<TextView>(R.id.nicknameView).visibility =
                                    View.VISIBLE
                                activity.findViewById<TextView>(R.id.nicknameView).text =
                                    "(" + activity.user!!.originNickname + ")"
                            } else {
                                activity.findViewById<TextView>(R.id.nicknameView).visibility =
                                    View.GONE
                            }
                            activity.getDataFromServer()
                            // The chat side gets the same name the header shows: the note, or the
                            // original nickname when the note is empty.
                            MessageManager.getInstance().updateNickname(activity.uid, if (str.isNotEmpty()) str else activity.user!!.originNickname)
                        } else {
                            // On failure showNameView shows the name held before the edit, cut by
                            // bSubstring to 16.
                            activity.findViewById<TextView>(R.id.showNameView).text =
                                OtherUtil.bSubstring(originNickname, 16)
                            ToastUtils.showToast(R.string.save_failure)
                        }
                    }
            }
        }
    }
}
