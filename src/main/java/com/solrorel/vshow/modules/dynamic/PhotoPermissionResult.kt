/*
 * Once storage permission is granted, toggles the album picker. A visible picker is hidden and the
 * keyboard shown; otherwise the album opens. The voice panel is closed in both cases.
 */
package com.solrorel.vshow.modules.dynamic

import com.luck.picture.lib.PictureSelectorFragment

class PhotoPermissionResult(private val parent: PhotoSelectClick) : Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
        if (result) {
            // The fragment is created lazily so that the visibility check below has an instance to
            // test.
            if (parent.activity.psFragment == null) {
                parent.activity.psFragment = PictureSelectorFragment()
            }
            if (parent.activity.psFragment!!.isVisible) {
                parent.activity.hideAlbumFragment()
                parent.activity.showKeyboard()
            } else {
                parent.activity.selAlbum()
            }
            parent.activity.showVoiceLayout(false)
        }
    }
}
