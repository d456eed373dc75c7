/*
 * Opens a grid image full screen with a shared-element transition. On return, it moves the
 * transition name to the grid cell of the image last shown, so the closing animation lands on that
 * cell.
 */
package com.solrorel.vshow.modules.party

import android.view.View
import android.widget.GridLayout
import com.solrorel.vshow.modules.pub.PhotoViewerActivity

class DateDetailImageClickListener(private val activity: DateDetailActivity, private val images: ArrayList<String>, private val position: Int, private val itemDynamicPhoto: GridLayout): View.OnClickListener {

    override fun onClick(v: View) {
        // The same name must be on the source view and in the viewer for the shared-element
        // animation to pair them.
        v.transitionName = "dynamicPhotoViewer"
        PhotoViewerActivity.to(activity, v, images, position, v.layoutParams.width, v.layoutParams.height) { a, _, data, _ ->
            if (data != null) {
                // A missing extra gives 0. Example: the viewer opens at position 0 and is swiped
                // to 2, so child 2 takes the name and every other child loses it.
                val index = data.getIntExtra("position", 0)
                if (index != position) {
                    a.postponeEnterTransition()

                    for (i in 0 until itemDynamicPhoto.childCount) {
                        itemDynamicPhoto.getChildAt(i).transitionName = null
                    }
                    itemDynamicPhoto.getChildAt(index).transitionName = "dynamicPhotoViewer"

                    a.startPostponedEnterTransition()
                }
            }
        }
    }

}
