/*
 * Handles a click on SquareActivity's chat-up area. When users are selected, it opens a bottom
 * sheet that sends either a common phrase or a photo, and it hides the chat-up layout while the
 * sheet is open. Dismissing the sheet calls checkSquareLayout, which restores the layout's
 * visibility from chatUpList.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.LinearLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.CommonWordsDialog

internal class ChatUpLayoutClickHandler(
    private val activity: SquareActivity
) : (View)->Unit {

    override fun invoke(it: View) {
        // With an empty chatUpList the click does nothing, so no sheet appears and the layout
        // stays as it is.
        if (activity.chatUpList.isNotEmpty()) {
            val dialog = BSheetDialog.Builder(activity)
                .addItem(0, R.string.send_text)
                .addItem(1, R.string.send_photo)
                .setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                    override fun onItemClick(which: Int) {
                        // The ids match the addItem calls: 0 picks a common phrase and sends it as
                        // group text, and 1 asks for the photo permission first.
                        when (which) {
                            0 -> {
                                CommonWordsDialog(activity).show { text ->
                                    text?.let { activity.sendGroupText(it) }
                                }
                            }
                            1 -> {
                                val photoText = R.string.select_photo_permission_denied_hint
                                PermissionUtil.requestPermissions(photoText, ActivityPermissionRequest.SELECT_PHOTO) {
                                    // selPhoto runs only when the permission callback reports
                                    // true.
                                    if (it) {
                                        activity.selPhoto()
                                    }
                                }
                            }
                        }
                    }
                }).build()
            dialog.setOnDismissListener { di ->
                activity.checkSquareLayout()
            }
            dialog.show()
            val chatUpLayout = activity.findViewById<LinearLayout>(R.id.squareChatUpLayout)
            chatUpLayout.visibility = View.GONE
        }
    }
}
