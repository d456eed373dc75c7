/*
 * Handles clicks on the photo button by checking cases in order. An active recording prompts the
 * user to stop it. A voice whose select panel is hidden prompts the user to save it. Any voice or
 * video blocks photos with a toast. Only after all these checks is storage permission requested
 * through PhotoPermissionResult.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.LinearLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils

class PhotoSelectClick(val activity: AddDynamicActivity) : Function1<View, Unit> {
    override fun invoke(it: View) {
        if (activity.recording) {
            activity.showStopDialog()
        } else {
            if (activity.voicePath.isNotEmpty() && activity.findViewById<LinearLayout>(R.id.voiceSelectLayout).visibility != View.VISIBLE) {
                activity.showSaveDialog()
                return
            }
            if (activity.videoPath.isNotEmpty() || activity.voicePath.isNotEmpty()) {
                ToastUtils.showToast(R.string.switch_voice_error_hint)
            } else {
                PermissionUtil.requestPermissions(R.string.permission_sdcard_text, ActivityPermissionRequest.SAVE_PIC,
                        PhotoPermissionResult(this))
                // Flipped as soon as the request is issued, before the permission result arrives
                // and whether or not permission is granted.
                activity.photoSel = !activity.photoSel
            }
        }
    }
}
