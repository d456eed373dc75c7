/*
 * Opens the photo viewer from a thumbnail in a dynamic's grid with a shared-element transition.
 * When the viewer comes back showing a different photo, it moves that transition onto the matching
 * thumbnail.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.GridLayout
import com.solrorel.vshow.modules.pub.PhotoViewerActivity

class PhotoClick(
        private val holder: DynamicViewHolder,
        private val images: ArrayList<String>,
        private val position: Int,
        private val itemDynamicPhoto: GridLayout
) : (View) -> Unit {
    override fun invoke(photoIv: View) {
        photoIv.transitionName = "dynamicPhotoViewer"
        PhotoViewerActivity.to(
                holder.activity,
                photoIv,
                images,
                position,
                photoIv.layoutParams.width, photoIv.layoutParams.height
        ) { activity, _, data, _ ->
            if (data != null) {
                // Defaults to 0 if the extra is absent. Example: opened at 0 and paged to 2. The
                // transition is postponed, every child loses the name, child 2 takes it, and then
                // the transition resumes toward that cell.
                val newPosition = data.getIntExtra("position", 0)
                if (newPosition != position) {
                    activity.postponeEnterTransition()
                    val count = itemDynamicPhoto.childCount
                    for (index in 0 until count) {
                        val child = itemDynamicPhoto.getChildAt(index)
                        child.transitionName = null
                    }
                    val lastView = itemDynamicPhoto.getChildAt(newPosition)
                    lastView.transitionName = "dynamicPhotoViewer"
                    activity.startPostponedEnterTransition()
                }
            }
        }
    }
}
