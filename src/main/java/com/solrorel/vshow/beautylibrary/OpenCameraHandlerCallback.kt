/*
 * Routes handler messages to CameraManager: 200 opens a camera described by an OpenCameraInfo
 * payload, 201 closes it, and every message is reported handled.
 */
package com.solrorel.vshow.beautylibrary

import android.os.Handler
import android.os.Message

/**
 * Camera handler callback
 */
object OpenCameraHandlerCallback : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {

        when (msg.what) {

            // open camera
            200 -> {
                // msg.obj must hold an OpenCameraInfo, or this cast throws.
                val info = msg.obj as CameraManager.OpenCameraInfo
                CameraManager.openCameraInThread(info.frontCamera, info.cameraListener)
            }
            // close camera
            201 -> {
                CameraManager.closeCameraInThread()
            }
        }
        return true
    }
}
