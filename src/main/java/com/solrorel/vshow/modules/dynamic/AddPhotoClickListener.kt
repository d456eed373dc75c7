package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.LinearLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils

class AddPhotoClickListener(val activity: AddDynamicActivity) : (View) -> Unit {

    override fun invoke(v: View) {
        if (activity.mayAddPhoto()) {
            PermissionUtil.requestPermissions(
                R.string.permission_camera_text,
                ActivityPermissionRequest.SELECT_PHOTO,
                PhotoPermissionResult(PhotoSelectClick(activity))
            )
        }
    }

}

/**
 * The checks a photo tap passes before the album or the camera opens. Shows the dialog or hint of
 * the first one that fails and gives false; true when a photo may be added.
 */
fun AddDynamicActivity.mayAddPhoto(): Boolean {
    // A recording in progress must be stopped before anything else, so this check comes first.
    if (recording) {
        showStopDialog()
        return false
    }
    // A voice path with its selector hidden means a recorded clip is pending; the save
    // prompt takes precedence and ends this click.
    if (voicePath.isNotEmpty()) {
        val voiceSelectLayout = findViewById<LinearLayout>(R.id.voiceSelectLayout)
        if (voiceSelectLayout.visibility != View.VISIBLE) {
            showSaveDialog()
            return false
        }
    }
    // Photos cannot be mixed with an attached video or voice clip.
    if (videoPath.isNotEmpty() || voicePath.isNotEmpty()) {
        ToastUtils.showToast(R.string.switch_voice_error_hint)
        return false
    }
    // Nine photos is the cap; only an exact count of nine is blocked here.
    if (mSelectList.size == 9) {
        ToastUtils.showToast(getString(R.string.photo_message_max_num, "9"))
        return false
    }
    return true
}
