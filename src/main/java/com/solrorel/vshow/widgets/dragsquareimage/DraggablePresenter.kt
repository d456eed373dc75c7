package com.solrorel.vshow.widgets.dragsquareimage

import android.content.Intent
import android.util.SparseArray
import com.solrorel.vshow.model.User

/**
 * Drives a [DraggableSquareView]: fills it, and adds the photos the user picks for it.
 */
interface DraggablePresenter {
    /**
     * The photos in their current order, keyed 0, 1, 2 …
     */
    val photos: SparseArray<User.Photo>

    fun setImages(images: List<User.Photo>?)

    /**
     * To be called from the activity's onActivityResult, for every request code.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
