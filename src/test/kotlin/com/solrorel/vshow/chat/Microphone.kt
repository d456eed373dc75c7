package com.solrorel.vshow.chat

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/** The phone's microphone: a stopped recording leaves its sound in the output file, as on a device. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {

    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(2048) { it.toByte() })
    }
}
