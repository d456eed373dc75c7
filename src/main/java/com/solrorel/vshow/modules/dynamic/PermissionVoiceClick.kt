/*
 * Handles clicks on the voice button. It switches to voice mode only when no photos, video or
 * recorded voice are present, and only after the microphone permission is granted through
 * VoicePermissionResult.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils

class PermissionVoiceClick(val activity: AddDynamicActivity) : Function1<View, Unit> {
    override fun invoke(it: View) {
        // Voice cannot be combined with media. Any album item or video path goes to the error
        // toast in the else branch.
        if (activity.albumAdapter.itemCount == 0 && activity.videoPath.isEmpty()) {
            // An existing recording must be cleared first, so no permission request is made.
            if (activity.voicePath.isNotEmpty()) {
                ToastUtils.showToast(R.string.should_clear_select_voice)
                return
            }
            PermissionUtil.requestPermissions(R.string.permission_micphone_text, ActivityPermissionRequest.SEND_VOICE, VoicePermissionResult(this))
        } else {
            ToastUtils.showToast(R.string.switch_voice_error_hint)
        }
    }
}
