/*
 * Routes the item chosen in the send sheet. Id 0 opens CommonWordsDialog and sends the chosen text
 * to the group. Id 1 requests the photo permission and calls selPhoto only if it is granted.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.CommonWordsDialog

internal class SheetItemClickListener(val action: InitViewClickAction) : BSheetDialog.OnItemClickListener {
    override fun onItemClick(id: Int) {
        // Any id other than 0 or 1 is ignored.
        when (id) {
             0 -> CommonWordsDialog(action.fragment.context!!).show{
                         // A null result from the dialog sends nothing.
                         if(it!=null){
                             action.fragment.sendGroupText(it)
                         }
             }

            1 -> PermissionUtil.requestPermissions(R.string.select_photo_permission_denied_hint,
                    ActivityPermissionRequest.SELECT_PHOTO) {
                // If the permission is denied, nothing more happens here, and the denial hint
                // string is handed to PermissionUtil.
                if (it) {
                    action.fragment.selPhoto()
                }
            }
        }
    }
}
