package com.solrorel.vshow.beautylibrary.media

/**
 * Media encoding helpers.
 */
object MediaHelper {

    /**
     * Encoding quality, as bits spent per pixel of each frame.
     */
    enum class Quality(val bitsPerPixel: Float) {
        HIGH(0.25f)
    }

    object Video {

        /**
         * Bit rate for a video of this size and frame rate, e.g. 720x1280 at 20 fps in HIGH
         * quality gives 720 * 1280 * 20 * 0.25 = 4608000 bit/s.
         */
        @JvmStatic
        fun calcBitRate(width: Int, height: Int, fps: Int, quality: Quality): Int {
            return (width.toLong() * height * fps * quality.bitsPerPixel).toInt()
        }
    }
}
