/*
 * Once camera permission is granted, closes the album and voice panels and then opens the camera.
 * A denial does nothing.
 */
package com.solrorel.vshow.modules.dynamic

class CameraPermissionResult(private val parent: CameraClick) : Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
        if (result) {
            parent.activity.hideAlbumFragment()
            parent.activity.showVoiceLayout(false)
            parent.activity.openCamera()
        }
    }
}
