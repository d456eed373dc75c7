/*
 * Reuses up to 54 RoundImageView instances held through soft references, so memory pressure can
 * clear them; when an acquired reference has been cleared, or the pool is empty, a new view is
 * created.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Context
import androidx.core.util.Pools
import com.solrorel.vshow.widgets.RoundImageView
import java.lang.ref.SoftReference

object ImageViewPool {

    private val imageViewPool = Pools.SynchronizedPool<SoftReference<RoundImageView>>(54)

    fun getImageView(context: Context): RoundImageView {
        val softReference = imageViewPool.acquire()
        return softReference?.get() ?: RoundImageView(context)

    }

    /**
     * Returns false, keeping nothing, when the pool is full.
     */
    fun releaseView(imageView: RoundImageView): Boolean {
        return imageViewPool.release(SoftReference(imageView))
    }
}
