package com.solrorel.vshow.beautylibrary

import android.widget.ImageView

/**
 * Loads an image (an asset url or a file path) into a view; supplied by the screen that opens the
 * beauty settings.
 */
interface IImageLoader {
    fun displayImage(path: String, target: ImageView)
}
