package com.solrorel.vshow.util

import android.media.MediaRecorder
import android.os.SystemClock

/**
 * Records voice clips from the microphone into AAC files in the voice cache folder.
 */
class RecorderUtil {

    private var recorder: MediaRecorder? = null

    private var startTime = 0L

    /**
     * The file of the latest recording; "" before the first one.
     */
    var filePath = ""
        private set

    /**
     * The length of the latest recording in whole seconds; 0 when it failed.
     */
    var timeInterval = 0L
        private set

    /**
     * Starts a new recording into a new file, stopping one still running. When the microphone
     * can't be opened nothing is recorded and [timeInterval] stays 0.
     */
    @Suppress("DEPRECATION")
    fun startRecording() {
        stopRecording()
        filePath = FileUtil.getVoiceFileSavePath() + System.currentTimeMillis() + ".m4a"
        timeInterval = 0
        val mediaRecorder = MediaRecorder()
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(filePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            Log.printStackTrace(e)
            mediaRecorder.release()
            return
        }
        recorder = mediaRecorder
        startTime = SystemClock.elapsedRealtime()
    }

    /**
     * Ends the recording, if one is running, and sets [timeInterval]. A recording too short to
     * hold any sound fails to stop and counts as 0 seconds.
     */
    fun stopRecording() {
        val mediaRecorder = recorder ?: return
        recorder = null
        timeInterval = (SystemClock.elapsedRealtime() - startTime) / 1000
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            timeInterval = 0
        } finally {
            mediaRecorder.release()
        }
    }
}
