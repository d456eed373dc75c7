/*
 * Click handler that has the activity delete the photo at its fixed position.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View

class DeletePhotoClick(val activity: AddDynamicActivity, private val position: Int) : (View) -> Unit {

    override fun invoke(view: View) {
        activity.delPhoto(position)
    }


}
