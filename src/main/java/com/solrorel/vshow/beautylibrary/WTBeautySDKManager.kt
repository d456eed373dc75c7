/*
 * Drives a beauty-filtered camera preview by joining a shared WTSDK renderer to the legacy
 * android.hardware.Camera, and can record that preview to a file. startPreview stores the
 * requested size and aspect ratio, then opens the camera through CameraManager. When the camera
 * opens, setCameraParameters picks a real preview size and writes it back into previewWidth and
 * previewHeight before the SDK preview starts. Every camera close destroys the SDK preview, and
 * the switchCamera flag then decides whether the other camera is reopened or the SDK is destroyed.
 * During recording, the recorder's input surface is registered with the SDK, and each rendered
 * frame notifies its encoder.
 */
package com.solrorel.vshow.beautylibrary

import android.content.Context
import android.hardware.Camera
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.brivivo.wutasdk.FaceType
import com.brivivo.wutasdk.RenderCallback
import com.brivivo.wutasdk.WTSDK
import com.brivivo.wutasdk.util.Size
import com.brivivo.wutasdk.view.WTDisplayView
import com.solrorel.vshow.beautylibrary.media.record.WTMediaRecorder
import com.solrorel.vshow.beautylibrary.media.record.WTMediaRecorderListener
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor is private, so instances come only from create, which starts the SDK before
 * building one.
 */
class WTBeautySDKManager private constructor(
    private val context: Context,
    tag: String,
) {

    private val config = WTBeautyConfig.get(context, this, tag)

    /**
     * Holds the requested width until the camera opens, then the camera's chosen preview width;
     * zero means no preview is running.
     */
    var previewWidth = 0
        private set
    var previewHeight = 0
        private set

    /**
     * Set by onCameraError, and cleared when a camera opens successfully or when stopPreview runs.
     */
    fun checkError(): Boolean {
        return cameraError
    }

    fun registerEncodeSurface(surface: Surface, width: Int, height: Int) {
        wtSDK.registerEncodeSurface(surface, width, height)
    }

    fun unregisterEncodeSurface(surface: Surface) {
        wtSDK.unregisterEncodeSurface(surface)
    }

    fun startPreview(
        previewView: WTDisplayView,
        frontCamera: Boolean,
        previewWidth: Int,
        previewHeight: Int,
        fps: Int,
        previewCallback: (Boolean) -> Unit,
    ) {
        this.frontCamera = frontCamera
        this.previewWidth = previewWidth
        this.previewHeight = previewHeight
        // Uses min and max so either orientation matches, e.g. 1280x720 gives 720*16 = 11520 =
        // 1280*9, so true, while 640x480 gives 7680 against 5760, so false.
        this.isRatio169 = min(previewWidth, previewHeight) * 16 == max(previewWidth, previewHeight) * 9
        wtSDK.setRenderFPS(fps)
        // The display view is attached only when the preview really started.
        startPreview {
            if (it) wtSDK.updateDisplayView(previewView)
            previewCallback(it)
        }
    }

    fun stopPreview() {
        // Sizes are zeroed before closing so that a close arriving while a switch is pending does
        // not reopen the camera.
        previewWidth = 0
        previewHeight = 0
        CameraManager.closeOpenedCamera()
        cameraError = false
        switchCamera = false
    }

    fun switchCamera() {
        // The flag makes onCameraClosed open the other camera through startPreview with an empty
        // callback, rather than destroying the SDK.
        switchCamera = true
        CameraManager.closeOpenedCamera()
    }

    fun getFaceArgDefaultValues(values: HashMap<FaceType, Int>) {
        wtSDK.getFaceArgDefaultValues(values)
    }

    fun setFaceArg(faceType: FaceType, value: Int) {
        wtSDK.setFaceArg(faceType, value)
    }

    fun setImageStyle(path: String?) {
        // A null or empty path turns the style off; otherwise the path is set before the style is
        // enabled.
        if (path.isNullOrEmpty()) {
            wtSDK.setImageStyleEnable(false)
        } else {
            wtSDK.setImageStyle(path)
            wtSDK.setImageStyleEnable(true)
        }
    }

    fun setImageStyleAlpha(alpha: Int) {
        wtSDK.setImageStyleAlpha(alpha)
    }

    fun setSticker(config: String?, path: String?) {
        // Both values are needed, and a missing one disables stickers instead of setting them.
        if (config.isNullOrEmpty() || path.isNullOrEmpty()) {
            wtSDK.setStickerEnable(false)
        } else {
            wtSDK.setSticker(config, path)
            wtSDK.setStickerEnable(true)
        }
    }

    fun createConfigDialog(context: Context, imageLoader: IImageLoader, extraModulePath: String = "", extraModule: MutableList<WTBeautyBean.Beauty> = mutableListOf()): WTBeautySettingsDialog {
        return WTBeautySettingsDialog(context, config, imageLoader, extraModulePath, extraModule)
    }

    fun startRecordFile(file_path:String){
        if(mMediaRecord == null){
            mMediaRecord = WTMediaRecorder()
        }
        // Width and height are swapped for the recorder and the encode surface, so a 1280x720
        // preview records at 720x1280; call this after the preview starts, or both sizes are zero.
        val size = Size(previewHeight, previewWidth)
        // The returned surface is kept so that stopRecordFile can unregister the same surface from
        // the SDK.
        mRecordTwoSurface = mMediaRecord!!.start(
            File(file_path), size, 0,
            object : WTMediaRecorderListener {
                override fun onRecordStarted(recorder: WTMediaRecorder) {

                }

                override fun onRecordFinished(recorder: WTMediaRecorder, file: File, frames: Long, times: Long) {

                }

                override fun onRecordFailed(recorder: WTMediaRecorder, what: Int, msg: String) {

                }
            })
        registerEncodeSurface(mRecordTwoSurface!!, previewHeight, previewWidth)
    }

    fun stopRecordFile(){
        // Errors from unregistering or stopping are printed and swallowed, and the surface
        // reference is cleared in every case; the recorder object is kept for the next
        // startRecordFile.
        try {
            if (mMediaRecord != null) {
                unregisterEncodeSurface(mRecordTwoSurface!!)
                mMediaRecord!!.stop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mRecordTwoSurface = null;
    }

    internal fun startPreview(callback: (Boolean) -> Unit) {
        // The SDK is resumed before every camera open, and that includes the reopen after a camera
        // switch.
        wtSDK.resume(context, keys)
        CameraManager.openCamera(frontCamera, object : CameraManager.CameraListener {
            override fun onCameraOpened(camera: Camera, cameraId: Int) {
                cameraError = false
                setCameraParameters(camera)
                // A local function, so that the retry below runs exactly the same steps.
                fun startPreview() {
                    wtSDK.startPreview(camera, cameraId, object : RenderCallback {
                        override fun onSurfaceRenderFinished() {
                            if (mMediaRecord != null) {
                                // Once a recorder exists, each finished frame is passed to its
                                // encoder with a wall-clock timestamp in milliseconds.
                                mMediaRecord!!.notifyVideoEncoder(System.currentTimeMillis())
                            }
                        }
                    })
                    callback(true)
                }
                try {
                    startPreview()
                } catch (t: Throwable) {
                    // After a first failure the half-built preview is destroyed and the code waits
                    // 200 ms, then retries once; a second failure reports false to the caller.
                    Log.w("WTBeautySDKManager", "预览失败，200ms后尝试重新预览")
                    tryCatchInvoke { wtSDK.destroyPreview() }
                    tryCatchInvoke { SystemClock.sleep(200) }
                    try {
                        startPreview()
                    } catch (t: Throwable) {
                        Log.w("WTBeautySDKManager", "重试预览失败，已放弃...")
                        callback(false)
                    }
                }
            }

            override fun onCameraClosed(camera: Camera, cameraId: Int) {
                // 先摧毁，再重新预览
                wtSDK.destroyPreview()
                if (switchCamera) {
                    switchCamera = false
                    // Zero sizes mean stopPreview ran, so a pending switch only clears the flag.
                    if (previewWidth != 0 && previewHeight != 0) {
                        frontCamera = !frontCamera
                        startPreview {}
                    }
                } else {
                    // A close that is not part of a switch ends the SDK session completely.
                    wtSDK.destroy()
                }
            }

            override fun onOpenCameraFailed() {
                callback(false)
            }

            override fun onCameraError(camera: Camera, error: Int) {
                cameraError = true
            }
        })
    }

    private var isRatio169 = false
    private var cameraError = false
    private var switchCamera = false
    private var frontCamera = true
    private var mMediaRecord: WTMediaRecorder? = null
    private var mRecordTwoSurface:Surface?=null

    /**
     * Each setter is wrapped in tryCatchInvoke, so one value the device rejects does not stop the
     * remaining settings.
     */
    internal fun setCameraParameters(camera: Camera) {
        val parameters = camera.parameters

        // 白平衡
        if (Camera.Parameters.WHITE_BALANCE_AUTO != parameters.whiteBalance) {
            tryCatchInvoke {
                parameters.whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO
            }
        }

        tryCatchInvoke {
            parameters.setRotation(0)
        }

        // FPS 范围
        val fpsRange: IntArray = intArrayOf(0, 0)
        // Keeps the range with the largest min*max product; for [15000,15000], [15000,30000] and
        // [30000,30000] the products rise to 900000000, so [30000,30000] is chosen. Entries
        // shorter than two values are skipped.
        parameters.supportedPreviewFpsRange.forEach {
            if (it.size >= 2 && fpsRange[0] * fpsRange[1] < it[0] * it[1]) {
                fpsRange[0] = it[0]
                fpsRange[1] = it[1]
            }
        }
        // If the list is empty the range stays at zero and the device default is left unchanged.
        if (fpsRange[0] != 0 && fpsRange[1] != 0) {
            tryCatchInvoke {
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1])
            }
        }

        // 录制模式开启
        tryCatchInvoke {
            parameters.setRecordingHint(true)
        }

        // 防频闪设置
        parameters.supportedAntibanding?.find { it.uppercase(Locale.getDefault()) == "50HZ" }?.let {
            tryCatchInvoke {
                parameters.antibanding = it
            }
        }

        // 尺寸设置
        val surfaceArea = previewWidth * previewHeight
        var uiDisplaySize: Camera.Size? = null
        // A 16:9 request takes 16:9 sizes in either orientation and falls back to 4:3 sizes if
        // there are none; every other request considers 4:3 sizes only.
        val supportedPreviewSizes = if (isRatio169) {
            parameters.supportedPreviewSizes?.filter { it.height * 16 == it.width * 9 || it.height * 9 == it.width * 16 }.let {
                if (it.isNullOrEmpty()) {
                    parameters.supportedPreviewSizes?.filter { it.height * 4 == it.width * 3 || it.height * 3 == it.width * 4 }
                } else {
                    it
                }
            }
        } else {
            parameters.supportedPreviewSizes?.filter { it.height * 4 == it.width * 3 || it.height * 3 == it.width * 4 }
        }
        // Picks the size whose area is closest to the requested area, and on ties the earlier one
        // is kept; for a 1280x720 request (921600), 1280x720 beats 1920x1080 (difference 1152000).
        supportedPreviewSizes?.forEach {
            if (uiDisplaySize == null) {
                uiDisplaySize = it
            } else {
                if (abs(it.width * it.height - surfaceArea) < abs(uiDisplaySize!!.width * uiDisplaySize!!.height - surfaceArea)) {
                    uiDisplaySize = it
                }
            }
        }
        // If no size matched, the requested size is sent to the camera as it is.
        var cameraWidth = previewWidth
        var cameraHeight = previewHeight
        if (uiDisplaySize != null) {
            cameraWidth = uiDisplaySize!!.width
            cameraHeight = uiDisplaySize!!.height
        }
        tryCatchInvoke {
            parameters.setPreviewSize(cameraWidth, cameraHeight)
        }
        // Written back so that startRecordFile and later size checks use the real camera size.
        previewWidth = cameraWidth
        previewHeight = cameraHeight

        // 后置摄像头强制自动对焦模式
        if(!frontCamera){
            tryCatchInvoke {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
        }

        // 设置一下尺寸，无论设置有无成功，修改 Buffer
        tryCatchInvoke {
            // The parameters are applied even if some setters failed, and the buffer below is
            // added whether or not this call succeeds.
            camera.parameters = parameters
        }
        tryCatchInvoke {
            // Adds one buffer of width*height*3/2 bytes, the size of a 4:2:0 YUV frame; for
            // 1280x720 that is 1382400 bytes.
            camera.addCallbackBuffer(ByteArray((cameraWidth * cameraHeight * 3.0f / 2.0f).toInt()))
        }
    }

    /**
     * Any Throwable is swallowed without logging, so the caller cannot tell whether the step
     * succeeded.
     */
    internal fun tryCatchInvoke(runnable: () -> Unit) {
        try {
            runnable()
        } catch (t: Throwable) {
            return
        }
    }

    companion object {
        /**
         * Passed to both start and resume, so it must stay the same in both places.
         */
        private val keys = intArrayOf(0, 0, 0)

        /**
         * The SDK object lives in the companion, so every manager instance shares one renderer.
         */
        private val wtSDK = WTSDK.sdk

        /**
         * Returns null when starting the SDK throws, and callers must handle that case.
         */
        fun create(context: Context, tag: String): WTBeautySDKManager? {
            return try {
                wtSDK.start(context, keys)
                WTBeautySDKManager(context, tag)
            } catch (t: Throwable) {
                null
            }
        }
    }
}
