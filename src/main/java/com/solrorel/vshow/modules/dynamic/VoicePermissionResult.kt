/*
 * Once microphone permission is granted, hides the album picker and opens the voice panel. A
 * denial does nothing.
 */
package com.solrorel.vshow.modules.dynamic

class VoicePermissionResult(private val parent: PermissionVoiceClick) : Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
        if (result) {
            parent.activity.hideAlbumFragment()
            parent.activity.showVoiceLayout(true)
        }
    }
}
