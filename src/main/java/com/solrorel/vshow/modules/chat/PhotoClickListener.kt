/*
 * Hides the keyboard, then requests the photo-selection permission. activity.selPhoto runs only if
 * it is granted, and a denial ends the flow.
 */
package com.solrorel.vshow.modules.chat

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.widgets.ChatInputView

class PhotoClickListener(private val activity: ChatActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        activity.findViewById<ChatInputView>(R.id.chatInputView).hideKeyboard()
        PermissionUtil.requestPermissions(
            R.string.select_photo_permission_denied_hint,
            ActivityPermissionRequest.SELECT_PHOTO
        ) {
            if (it) {
                activity.selPhoto()
            }
        }
    }
}
