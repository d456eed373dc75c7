package com.solrorel.vshow.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils

/**
 * Frames from local video files.
 */
class VideoUtils private constructor() {

    companion object {
        private val instance = VideoUtils()

        @JvmStatic
        fun getInstance(): VideoUtils? = instance
    }

    /**
     * The first frame of the video at [path], cropped and scaled to [width] x [height] (the
     * frame's own size when either is 0); null when no frame can be read.
     */
    fun getVideoThumbnail(path: String, width: Int, height: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(0)
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        } ?: return null
        if (width <= 0 || height <= 0) {
            return frame
        }
        return ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }
}
