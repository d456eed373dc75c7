package com.solrorel.vshow.util

import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Sizes for image thumbnails in chat.
 */
object ImageUtil {

    class ImageSize(val width: Int, val height: Int)

    /**
     * The size to show a [width] x [height] image at, keeping its shape: the longer edge at most
     * [maxEdge], the shorter edge at least [minEdge] (small images grow to it). An image too long
     * and narrow for both has its longer edge cut to [maxEdge]. An image with no size shows as a
     * [minEdge] square.
     */
    fun getThumbnailDisplaySize(width: Int, height: Int, maxEdge: Int, minEdge: Int): ImageSize {
        if (width <= 0 || height <= 0) {
            return ImageSize(minEdge, minEdge)
        }
        val longEdge = max(width, height).toFloat()
        val shortEdge = min(width, height).toFloat()
        var scale = if (longEdge > maxEdge) maxEdge / longEdge else 1f
        if (shortEdge * scale < minEdge) {
            scale = minEdge / shortEdge
        }
        val displayLong = min((longEdge * scale).toInt(), maxEdge)
        val displayShort = min((shortEdge * scale).toInt(), maxEdge)
        return if (width >= height) ImageSize(displayLong, displayShort) else ImageSize(displayShort, displayLong)
    }

    /**
     * The pixel size of an image file as [width, height], read from its header; null when the
     * file is missing or is not an image.
     */
    fun decodeBound(file: File): IntArray? {
        if (!file.exists()) {
            return null
        }
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null
        }
        return intArrayOf(options.outWidth, options.outHeight)
    }
}
