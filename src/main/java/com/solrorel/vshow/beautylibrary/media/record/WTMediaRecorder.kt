package com.solrorel.vshow.beautylibrary.media.record

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface
import com.brivivo.wutasdk.util.Size
import java.io.File
import java.nio.ByteBuffer

/**
 * Records the frames drawn into its surface to an MP4 file: an H.264 encoder fed by the surface,
 * and a muxer writing what it encodes.
 */
class WTMediaRecorder {

    private var videoRecorder: WTVideoRecorder? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var file: File? = null
    private var listener: WTMediaRecorderListener? = null
    private var frames = 0L
    private var firstFrameTime = 0L
    private var lastFrameTime = 0L

    /**
     * Starts recording into the file and returns the surface to draw the frames into, or null
     * when the encoder or the file can't be set up (the listener is told why).
     */
    fun start(file: File, size: Size, rotation: Int, listener: WTMediaRecorderListener): Surface? {
        stop()
        this.file = file
        this.listener = listener
        frames = 0
        firstFrameTime = 0
        lastFrameTime = 0
        track = -1
        return try {
            val newMuxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            newMuxer.setOrientationHint(rotation)
            muxer = newMuxer
            val recorder = WTVideoRecorder(videoListener)
            val surface = recorder.prepare(size.width, size.height, rotation)
            videoRecorder = recorder
            listener.onRecordStarted(this)
            surface
        } catch (e: Exception) {
            muxer?.release()
            muxer = null
            listener.onRecordFailed(this, ERROR_START, e.message ?: e.toString())
            null
        }
    }

    /**
     * Tells the encoder a frame was drawn into the surface at this wall-clock time (ms).
     */
    fun notifyVideoEncoder(timeMs: Long) {
        if (videoRecorder?.notifyEncode() == true) {
            if (firstFrameTime == 0L) {
                firstFrameTime = timeMs
            }
            lastFrameTime = timeMs
        }
    }

    /**
     * Drains the encoder (waiting up to a second) and closes the file; the listener is told with
     * onRecordFinished. Does nothing when not recording.
     */
    fun stop() {
        val recorder = videoRecorder ?: return
        videoRecorder = null
        recorder.stop()
    }

    private val videoListener = object : WTVideoRecorderListener {
        override fun onVideoOutputFormatChanged(format: MediaFormat) {
            muxer?.let {
                track = it.addTrack(format)
                it.start()
            }
        }

        override fun onVideoOneFrameEncoded(buffer: ByteBuffer, info: MediaCodec.BufferInfo): Boolean {
            val started = muxer
            if (started == null || track < 0) {
                return false
            }
            started.writeSampleData(track, buffer, info)
            frames++
            return true
        }

        override fun onVideoRecordFinished() {
            val finishing = muxer
            muxer = null
            try {
                if (track >= 0) {
                    finishing?.stop()
                }
                finishing?.release()
            } catch (e: Exception) {
                try {
                    finishing?.release()
                } catch (ignored: Exception) {
                }
                listener?.onRecordFailed(this@WTMediaRecorder, ERROR_FINISH, e.message ?: e.toString())
                return
            }
            listener?.onRecordFinished(this@WTMediaRecorder, file!!, frames, lastFrameTime - firstFrameTime)
        }
    }

    companion object {
        /** The encoder or the output file could not be set up. */
        const val ERROR_START = 1
        /** The file could not be closed. */
        const val ERROR_FINISH = 2
    }
}
