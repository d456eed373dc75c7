package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.LinearLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils

class AddPhotoClickListener(val activity: AddDynamicActivity) : (View) -> Unit {

    override fun invoke(v: View) {
        // A recording in progress must be stopped before anything else, so this check comes first.
        if (activity.recording) {
            activity.showStopDialog()
        } else {
            // A voice path with its selector hidden means a recorded clip is pending; the save
            // prompt takes precedence and ends this click.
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
            } else {
                // Nine photos is the cap; only an exact count of nine is blocked here.
                if (activity.mSelectList.size == 9) {
                    ToastUtils.showToast(
                        activity.getString(
                            R.string.photo_message_max_num,
                            "9"
                        )
                    )
                } else {
                    PermissionUtil.requestPermissions(
                        R.string.permission_camera_text,
                        ActivityPermissionRequest.SELECT_PHOTO,
                        PhotoPermissionResult(PhotoSelectClick(activity))
                    )
                }
            }
        }
    }

}
