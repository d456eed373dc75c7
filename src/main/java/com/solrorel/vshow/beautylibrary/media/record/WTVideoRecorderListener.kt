package com.solrorel.vshow.beautylibrary.media.record

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * Hears the video encoder, on its codec thread.
 */
interface WTVideoRecorderListener {

    /** The encoder has drained its last frame and is about to be released. */
    fun onVideoRecordFinished()

    /** One encoded frame; returning false asks the encoder for a key frame soon. */
    fun onVideoOneFrameEncoded(buffer: ByteBuffer, info: MediaCodec.BufferInfo): Boolean

    /** The encoder's output format, given before any frame. */
    fun onVideoOutputFormatChanged(format: MediaFormat)
}
