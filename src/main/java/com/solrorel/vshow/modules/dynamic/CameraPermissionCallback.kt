/*
 * Continues the album listener's camera path once the permission answer arrives. A denial does
 * nothing. While a call is not idle, it shows a camera-in-use toast and stops. Otherwise it hides
 * the album and voice views and opens ShotActivity.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Intent
import com.solrorel.vshow.R
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.util.ToastUtils

class CameraPermissionCallback(private val listener: AddPhotoWithAlbumClickListener) :
    (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        if (granted) {
            if (!AVChatStatusManager.isIdle) {
                ToastUtils.showToast(R.string.camera_used)
                return
            } else {
                listener.activity.hideAlbumFragment()
                listener.activity.showVoiceLayout(false)
            }
            val intent = Intent(listener.activity, ShotActivity::class.java)
            // The result comes back to the activity's onActivityResult with request code 20.
            listener.activity.startActivityForResult(intent, 20)
        }
    }

}
