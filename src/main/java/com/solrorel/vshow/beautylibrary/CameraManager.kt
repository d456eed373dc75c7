package com.solrorel.vshow.beautylibrary

import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread

/**
 * Opens and closes the legacy camera on its own thread, one camera at a time.
 */
object CameraManager {

    private const val MSG_OPEN_CAMERA = 200
    private const val MSG_CLOSE_CAMERA = 201

    private val handler: Handler by lazy {
        val thread = HandlerThread("CameraManager")
        thread.start()
        Handler(thread.looper, OpenCameraHandlerCallback)
    }

    private var camera: Camera? = null
    private var cameraId = -1
    private var listener: CameraListener? = null

    /**
     * Opens the front or back camera on the camera thread; the listener hears the outcome there.
     */
    fun openCamera(front: Boolean, listener: CameraListener) {
        handler.obtainMessage(MSG_OPEN_CAMERA, OpenCameraInfo(front, listener)).sendToTarget()
    }

    /**
     * Closes the opened camera on the camera thread; its listener is told with onCameraClosed.
     */
    fun closeOpenedCamera() {
        handler.sendEmptyMessage(MSG_CLOSE_CAMERA)
    }

    /**
     * Runs on the camera thread. A camera still open is released first, without telling its
     * listener.
     */
    fun openCameraInThread(front: Boolean, listener: CameraListener) {
        camera?.let {
            it.setErrorCallback(null)
            it.release()
        }
        camera = null
        val facing = if (front) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == facing
        }
        val opened = try {
            if (id == null) null else Camera.open(id)
        } catch (e: RuntimeException) {
            null
        }
        if (opened == null || id == null) {
            listener.onOpenCameraFailed()
            return
        }
        camera = opened
        cameraId = id
        this.listener = listener
        opened.setErrorCallback { error, errorCamera -> listener.onCameraError(errorCamera, error) }
        listener.onCameraOpened(opened, id)
    }

    /**
     * Runs on the camera thread: stops and releases the opened camera, then tells its listener.
     */
    fun closeCameraInThread() {
        val closing = camera ?: return
        val closingId = cameraId
        val closingListener = listener
        camera = null
        cameraId = -1
        listener = null
        try {
            closing.setErrorCallback(null)
            closing.stopPreview()
        } catch (ignored: RuntimeException) {
        }
        closing.release()
        closingListener?.onCameraClosed(closing, closingId)
    }

    /**
     * The request carried by an open message.
     */
    class OpenCameraInfo(val frontCamera: Boolean, val cameraListener: CameraListener)

    interface CameraListener {
        fun onCameraOpened(camera: Camera, cameraId: Int)
        fun onCameraClosed(camera: Camera, cameraId: Int)
        fun onOpenCameraFailed()
        fun onCameraError(camera: Camera, error: Int)
    }
}
