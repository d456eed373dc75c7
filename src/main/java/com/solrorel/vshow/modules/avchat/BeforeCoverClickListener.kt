package com.solrorel.vshow.modules.avchat

import android.view.View

/**
 * Click on the cover of the pre-dating screen: picks a new dating cover from the gallery (the
 * picked image comes back through onActivityResult and is uploaded there).
 */
class BeforeCoverClickListener(private val activity: AVChatActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        activity.uploadDatingCover()
    }
}
