package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.LinearLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils

/**
 * Take-photo entry point; shares the recording, pending-voice and photo-limit checks with
 * AddPhotoClickListener before opening the camera, whose photo joins the selection.
 */
class CameraClick(val activity: AddDynamicActivity) : (View) -> Unit {

    override fun invoke(v: View) {
        if (activity.recording) {
            activity.showStopDialog()
        } else {
            if (activity.voicePath.isNotEmpty()) {
                val voiceSelectLayout = activity.findViewById<LinearLayout>(R.id.voiceSelectLayout)
                if (voiceSelectLayout.visibility != View.VISIBLE) {
                    activity.showSaveDialog()
                    return
                }
            }
            // Photos cannot be mixed with an attached video or voice clip.
            if (activity.videoPath.isNotEmpty() || activity.voicePath.isNotEmpty()) {
                ToastUtils.showToast(R.string.switch_voice_error_hint)
            } else if (activity.mSelectList.size == 9) {
                ToastUtils.showToast(activity.getString(R.string.photo_message_max_num, "9"))
            } else {
                PermissionUtil.requestPermissions(
                    R.string.permission_camera_text,
                    ActivityPermissionRequest.SELECT_PHOTO,
                    CameraPermissionResult(this)
                )
            }
        }
    }
}
