/*
 * Click handler that passes an album cell's fixed position and image view to the adapter's
 * listener; nothing happens when no listener is set.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.modules.user.AlbumViewHolder

class AlbumItemClick(
        private val adapter: AddDynamicActivity.AlbumAdapter,
        private val position: Int,
        private val holder: AlbumViewHolder
) : (View) -> Unit {
    override fun invoke(view: View) {
        adapter.listener?.invoke(position,holder.itemAlbumImage)
    }
}
