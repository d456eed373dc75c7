package com.solrorel.vshow.beautylibrary.media.record

import java.io.File

/**
 * Hears a [WTMediaRecorder]: started, finished with the file, its frame count and length in ms,
 * or failed.
 */
interface WTMediaRecorderListener {
    fun onRecordStarted(recorder: WTMediaRecorder)
    fun onRecordFinished(recorder: WTMediaRecorder, file: File, frames: Long, times: Long)
    fun onRecordFailed(recorder: WTMediaRecorder, what: Int, msg: String)
}
