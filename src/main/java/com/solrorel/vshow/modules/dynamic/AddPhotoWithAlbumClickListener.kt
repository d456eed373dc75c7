/*
 * Handles a tap on the add-with-album control by going through the same checks in order:
 * recording, then an unsaved voice, then what is already selected. It opens the camera only when
 * nothing is selected. The camera path asks for permission and continues in
 * CameraPermissionCallback.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.LinearLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils

class AddPhotoWithAlbumClickListener(val activity: AddDynamicActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        if (activity.recording) {
            activity.showStopDialog()
        } else {
            // A voice whose select layout is hidden has not been saved yet, so the save dialog
            // comes first.
            if (activity.voicePath.isNotEmpty()) {
                val voiceSelectLayout = activity.findViewById<LinearLayout>(R.id.voiceSelectLayout)
                if (voiceSelectLayout.visibility != View.VISIBLE) {
                    activity.showSaveDialog()
                    return
                }
            }
            // The camera needs no album items and no voice; a chosen video gets its own hint to
            // clear it.
            if (activity.albumAdapter.itemCount == 0 && activity.voicePath.isEmpty()) {
                val hasVideo = activity.videoPath.isNotEmpty()
                if (hasVideo) {
                    ToastUtils.showToast(R.string.should_clear_select_video)
                } else {
                    PermissionUtil.requestPermissions(
                        R.string.permission_camera_text,
                        ActivityPermissionRequest.SELECT_PHOTO,
                        CameraPermissionCallback(this)
                    )
                }
            } else {
                // Photos or a voice are already chosen, so the user is told to switch instead.
                ToastUtils.showToast(R.string.switch_voice_error_hint)
            }
        }
    }

}
