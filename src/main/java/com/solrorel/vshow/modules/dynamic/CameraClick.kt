package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil

/**
 * Take-photo entry point; passes the same checks as AddPhotoClickListener (mayAddPhoto) before
 * opening the camera, whose photo joins the selection.
 */
class CameraClick(val activity: AddDynamicActivity) : (View) -> Unit {

    override fun invoke(v: View) {
        if (activity.mayAddPhoto()) {
            PermissionUtil.requestPermissions(
                R.string.permission_camera_text,
                ActivityPermissionRequest.SELECT_PHOTO,
                CameraPermissionResult(this)
            )
        }
    }
}
