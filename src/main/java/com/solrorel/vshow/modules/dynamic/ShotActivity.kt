/*
 * Records a short portrait video, between 5 and 15 seconds long, then loops it for review and
 * returns its path to the caller. Capture runs through one of three back-ends, picked by which
 * manager is non-null: wtBeautySDKManager, txBeautySDKManager, or a plain Camera driven by
 * MediaRecorder on a TextureView. startRecorder and stopRecorder bracket a recording, and the
 * Handler-driven counter advances the progress UI every 100 ms and stops at the limit.
 * completeRecorder then hands off to playMedia for looping playback. The isRecorder flag, count
 * and the shared preview fields tie these steps together, and finish and onDestroy release
 * whatever players, recorders and cameras are still held.
 */
package com.solrorel.vshow.modules.dynamic

import android.app.Activity
import android.content.Intent
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.brivivo.wutasdk.view.WTTextureView
import com.tencent.liteav.demo.beauty.TXBeautySDKManager
import com.tencent.liteav.demo.beauty.TXBeautySettingsDialog
import com.tencent.liteav.renderer.TXCGLSurfaceView
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.ugc.TXUGCRecord
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.beautylibrary.IImageLoader
import com.solrorel.vshow.beautylibrary.WTBeautySDKManager
import com.solrorel.vshow.beautylibrary.WTBeautySettingsDialog
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.modules.avchat.WTBeautyExtraModulesManager
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.TXBeautyExtraModulesManager
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.CircularProgressView
import com.solrorel.vshow.widgets.NoDoubleClickListener
import com.solrorel.vshow.widgets.PopLoading

import java.io.File
import java.io.IOException

class ShotActivity : RootActivity() {

    /**
     * Requested capture size in pixels. onCreate seeds it, initCamera overwrites it with the
     * chosen camera preview size on the plain Camera path, and the wt preview callback stores its
     * own reported size swapped.
     */
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    /**
     * False means the front camera is in use. initCamera opens selectCamera(!backCamera), so the
     * first open picks the front camera, and every switch flips this flag.
     */
    private var backCamera = false
    private var mCamera: Camera? = null
    private var mMediaRecorder: MediaRecorder? = null
    /**
     * Size picked by selectPreviewSize and applied by initCameraConfig. onChange reuses it for the
     * other camera without picking again.
     */
    private var mSelectSize: Camera.Size? = null
    /**
     * Assigned only on the plain Camera path, in onSurfaceTextureAvailable or when the texture is
     * already available in startPreview. Reading it before that
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var surfaceTexture: SurfaceTexture
    /**
     * Elapsed recording time in 100 ms ticks, so count / 10 is whole seconds. startRecorder resets
     * it to 0, and it is compared against 5 and MaxLength.
     */
    private var count = 0
    /**
     * True between startRecorder and stopRecorder. The record button, onResume and the counter all
     * branch on it, and stopRecorder does nothing while it is false.
     */
    internal var isRecorder = false
    /**
     * Output file, recreated as CameraRecorder.mp4 in the external cache dir on each start. The
     * confirm button dereferences it, so a recording must have set it first.
     */
    internal var saveRecorderFile: File? = null
    /**
     * Cover image path, passed only to the tx back-end's startRecord.
     */
    private var videoCoverPath: File? = null
    /**
     * Looping review player, created by playMedia on a worker thread and released by recordAgain,
     * finish and onDestroy.
     */
    internal var mMediaPlayer: MediaPlayer? = null
    internal var wtBeautySDKManager: WTBeautySDKManager? = null
    internal var txBeautySDKManager: TXBeautySDKManager? = null
    internal var wtBeautySettingsDialog: WTBeautySettingsDialog? = null
    internal var txBeautySettingsDialog: TXBeautySettingsDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shot)
        // Display widths under 1080 px get 960x540 and wider ones get 1280x720. Both are 16:9 and
        // are only the starting request, replaced once a back-end reports its real size.
        previewWidth = if (resources.displayMetrics.widthPixels < 1080) {
            960
        } else {
            1280
        }
        previewHeight = if (resources.displayMetrics.widthPixels < 1080) {
            540
        } else {
            720
        }
        initView()
        PressEffectUtil.addPressEffect(
            findViewById<ImageView>(R.id.closeButton),
            findViewById<ImageView>(R.id.switchCameraButton),
            findViewById<ImageView>(R.id.makeupButton),
            findViewById<ConstraintLayout>(R.id.shotClickLayout)
        )
    }

    /**
     * A recording still running when the activity returns to the foreground is stopped and judged
     * by its length. When isRecorder is false this call does nothing.
     */
    override fun onResume() {
        super.onResume()
        stopRecorder()
    }

    /**
     * Releases back-ends and players before teardown, nulling each field so the same cleanup in
     * onDestroy skips what is already gone. MediaRecorder.stop throws a RuntimeException when
     * nothing valid was recorded, so that exception is swallowed here.
     */
    override fun finish() {
        wtBeautySDKManager?.let {
            it.stopPreview()
            it.stopRecordFile()
            wtBeautySDKManager = null
        }
        txBeautySDKManager?.run {
            release()
            txBeautySDKManager = null
        }
        mMediaRecorder?.let {
            if (isRecorder) {
                try {
                    it.stop()
                } catch (e: RuntimeException) {
                }
            }
            it.release()
            mMediaRecorder = null
        }
        mMediaPlayer?.let {
            try {
                if (it.isPlaying) {
                    mMediaPlayer?.stop()
                }
            } catch (e: Exception) {
            }
            it.release()
            mMediaPlayer = null
        }
        super.finish()
    }

    /**
     * Repeats the finish cleanup for anything still held, also releases the plain Camera, and
     * removes the press effects that onCreate added.
     */
    override fun onDestroy() {
        super.onDestroy()
        wtBeautySDKManager?.let {
            it.stopPreview()
            it.stopRecordFile()
        }
        txBeautySDKManager?.run {
            release()
            txBeautySDKManager = null
        }
        mMediaRecorder?.let {
            if (isRecorder) {
                it.stop()
            }
            it.release()
            mMediaRecorder = null
        }
        mMediaPlayer?.let {
            try {
                if (it.isPlaying) {
                    mMediaPlayer?.stop()
                }
            } catch (e: Exception) {
            }
            it.release()
            mMediaPlayer = null
        }
        mCamera?.let {
            it.release()
            mCamera = null
        }
        PressEffectUtil.removePressEffect(
            findViewById<ImageView>(R.id.closeButton),
            findViewById<ImageView>(R.id.switchCameraButton),
            findViewById<ImageView>(R.id.makeupButton),
            findViewById<ConstraintLayout>(R.id.shotClickLayout)
        )
    }

    private fun initView() {
        // The tx manager is built from the shared TXUGCRecord beauty manager. If create returns
        // null, every later branch falls through to the plain Camera path. Its settings dialog is
        // created only after the extra modules load successfully, so until then the makeup button
        // shows a loading toast.
        val ugcRecord = TXUGCRecord.getInstance(this)
        val beautyManager = ugcRecord.beautyManager
        txBeautySDKManager = TXBeautySDKManager.create(this, beautyManager, "shot")
        if (txBeautySDKManager != null) {
            TXBeautyExtraModulesManager.getExtraModules(this) { success ->
                if (success) {
                    txBeautySettingsDialog = txBeautySDKManager!!.createConfigDialog()
                    txBeautySettingsDialog!!.setOnDismissListener {
                        findViewById<ConstraintLayout>(R.id.shotClickLayout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.shotButton).visibility = View.VISIBLE
                    }
                }
            }
        }
        // Preview starts only once the video permissions are granted. A denial leaves the screen
        // without preview, and tapping record asks again.
        requestAVChatPermissions { granted ->
            if (granted) {
                startPreview()
            }
        }
        findViewById<TextView>(R.id.shotText).text = getString(R.string.shot_tips)
        findViewById<ImageView>(R.id.closeButton).onClick {
            finish()
        }

        // Each back-end switches differently. The tx manager is given the current backCamera value
        // before the flag flips, while the plain path reopens the camera in onChange, which flips
        // the flag itself.
        findViewById<ImageView>(R.id.switchCameraButton).onClick {
            if (wtBeautySDKManager != null) {
                wtBeautySDKManager?.switchCamera()
                backCamera = !backCamera
            } else if (txBeautySDKManager != null) {
                txBeautySDKManager?.switchCamera(backCamera)
                backCamera = !backCamera
            } else {
                onChange()
            }
        }

        // On the wt path the shot controls are hidden, and the dialog is built lazily once the
        // extra modules arrive; dismissing it restores the controls, and later taps reuse the same
        // dialog.
        findViewById<ImageView>(R.id.makeupButton).onClick {
            if (wtBeautySDKManager != null) {
            findViewById<ConstraintLayout>(R.id.shotClickLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.shotButton).visibility = View.GONE
                if (wtBeautySettingsDialog == null) {
                    WTBeautyExtraModulesManager.getExtraModules { keys, path ->
                        wtBeautySettingsDialog = wtBeautySDKManager!!.createConfigDialog(this, object :
                                IImageLoader {
                            override fun displayImage(path: String, target: ImageView) {
                                ImageLoader.displayImage(this@ShotActivity, path, target)
                            }
                        }, path, keys)
                        wtBeautySettingsDialog!!.setOnDismissListener {
                            findViewById<ConstraintLayout>(R.id.shotClickLayout).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.shotButton).visibility = View.VISIBLE
                        }
                        wtBeautySettingsDialog!!.show()
                    }
                } else {
                    wtBeautySettingsDialog?.show()
                }

            } else if (txBeautySDKManager != null) {
                if (txBeautySettingsDialog == null) {
                    ToastUtils.showToast(R.string.loading_beauty_library)
                } else {
                    txBeautySettingsDialog?.show()
                }
            } else {
                ToastUtils.showToast(R.string.beauty_unavailable)
            }
        }
        // Tapping toggles recording. When idle it starts, asking for permissions first if they are
        // missing; while recording it stops.
        findViewById<ConstraintLayout>(R.id.shotClickLayout).setOnClickListener(object : NoDoubleClickListener(1000) {
            override fun onNoDoubleClick(v: View) {
                if (!isRecorder) {
                    if (hasAVChatPermissions()) {
                        startRecorder()
                    } else {
                        requestAVChatPermissions { granted ->
                            if (granted) {
                                startRecorder()
                            }
                        }
                    }
                } else {
                    stopRecorder()
                }
            }
        })
        findViewById<ImageView>(R.id.shotCancel).onClick {
            recordAgain()
        }
        // Returns the recorded file's absolute path under the "video" extra. This button is
        // reached only from the review layout, after startRecorder has set saveRecorderFile.
        findViewById<ImageView>(R.id.shotSure).onClick {
            setResult(Activity.RESULT_OK, Intent().putExtra("video", saveRecorderFile!!.absolutePath))
            finish()
        }
    }

    /**
     * Requests the START_VIDEO permission set through PermissionUtil and forwards the grant result
     * unchanged. hasAVChatPermissions checks the same set without prompting.
     */
    internal fun requestAVChatPermissions(callback: (granted: Boolean) -> Unit) {
        PermissionUtil.requestPermissions(R.string.start_speed_dating_permission_denied_hint, ActivityPermissionRequest.START_VIDEO) { granted ->
            callback.invoke(granted)
        }
    }

    internal fun hasAVChatPermissions(): Boolean = PermissionUtil.hasPermissions(*ActivityPermissionRequest.START_VIDEO)

    /**
     * Starts the preview on whichever back-end is present, showing its view and hiding the other.
     * It is called at startup, after a too-short take and from recordAgain.
     */
    private fun startPreview() {
        if (wtBeautySDKManager != null) {
            findViewById<WTTextureView>(R.id.shotTexture).visibility = View.VISIBLE
            findViewById<TXCloudVideoView>(R.id.shotTXTexture).visibility = View.GONE
            wtBeautySDKManager!!.startPreview(findViewById<WTTextureView>(R.id.shotTexture),
                !backCamera, previewWidth, previewHeight, 30) { success ->
                    if (success) {
                        // The manager's reported width and height are stored swapped into
                        // previewHeight and previewWidth.
                        previewWidth = wtBeautySDKManager!!.previewHeight
                        previewHeight = wtBeautySDKManager!!.previewWidth
                    }
                }
        } else if (txBeautySDKManager != null) {
            findViewById<WTTextureView>(R.id.shotTexture).visibility = View.GONE
            findViewById<TXCloudVideoView>(R.id.shotTXTexture).visibility = View.VISIBLE

            // Each tx preview start installs a fresh TXCGLSurfaceView, which replaces the
            // TextureView that playMedia installs for playback.
            findViewById<TXCloudVideoView>(R.id.shotTXTexture).removeVideoView()
            val textureView = TXCGLSurfaceView(this)
            findViewById<TXCloudVideoView>(R.id.shotTXTexture).addVideoView(textureView)
            // This lambda holds the tx path's length check, which stopRecorder skips when
            // txBeautySDKManager is set. Under 50 ticks (5 s) it resets the UI to idle; otherwise
            // it moves to review.
            txBeautySDKManager!!.startCameraSimplePreview(findViewById<TXCloudVideoView>(R.id.shotTXTexture)) {
                if (count / 10 < 5) {
                    ToastUtils.showToast(R.string.less_5_seconds)
                    findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(0f, 0)
                    findViewById<ConstraintLayout>(R.id.shotActionLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.shotClickLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.shotButton).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.shotProgressLayout).visibility = View.GONE
                    findViewById<TextView>(R.id.shotText).text = getString(R.string.shot_tips)
                    if (mCamera != null) {
                        startPreview()
                    }
                } else {
                    completeRecorder()
                }
            }
        } else {
            // The listener covers a texture that is not ready yet, and the isAvailable branch
            // below covers one that already exists. For an existing surface,
            // onSurfaceTextureAvailable is not called again.
            findViewById<WTTextureView>(R.id.shotTexture).surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    surfaceTexture = surface
                    initCamera()
                    initCameraConfig()
                    // The camera size is passed as (height, width) to match the portrait screen,
                    // and only when its height reaches the screen width. Example: 1920x1080 on a
                    // 1080-wide screen gives reSizeTexture(1080, 1920).
                    if (previewHeight >= ScreenUtil.screenWidth) {
                        reSizeTexture(previewHeight, previewWidth)
                    }
                    try {
                        mCamera!!.setPreviewTexture(surfaceTexture)
                        mCamera!!.startPreview()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                    // nothing
                }

                // Returning true lets the TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                    // nothing
                }
            }
            if (findViewById<WTTextureView>(R.id.shotTexture).isAvailable) {
                surfaceTexture = findViewById<WTTextureView>(R.id.shotTexture).surfaceTexture!!
                initCamera()
                initCameraConfig()
                if (previewHeight >= ScreenUtil.screenWidth) {
                    reSizeTexture(previewHeight, previewWidth)
                }
                try {
                    mCamera!!.setPreviewTexture(surfaceTexture)
                    mCamera!!.startPreview()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Builds the recorder for the plain Camera path. The call order follows MediaRecorder's state
     * machine: sources, then output format, then encoders and sizes, then output file, then
     * prepare. Out-of-order calls throw IllegalStateException. The camera is unlocked before
     * setCamera so the recorder can use it. It needs saveRecorderFile, which startRecorder sets
     * first.
     */
    private fun configMedioRecorder() {
        if (mCamera == null) {
            return
        }
        if (mMediaRecorder == null) {
            mMediaRecorder = MediaRecorder()
        }
        mMediaRecorder!!.reset()
        mCamera!!.unlock()

        mMediaRecorder!!.setCamera(mCamera)
        mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)
        mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        // 设置音频编码方式
        mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mMediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mMediaRecorder!!.setVideoSize(previewWidth, previewHeight)//视频尺寸
        // 4 * 1024 * 1024 = 4,194,304 bits per second.
        mMediaRecorder!!.setVideoEncodingBitRate(4 * 1024 * 1024)
        mMediaRecorder!!.setVideoFrameRate(30)
        // The stored video is rotated 90 degrees for the back camera and 270 for the front.
        if (backCamera) {
            mMediaRecorder!!.setOrientationHint(90)//视频旋转方向
        } else {
            mMediaRecorder!!.setOrientationHint(270)//视频旋转方向
        }
        // 15 * 1000 ms equals MaxLength seconds, the same limit the counter enforces.
        mMediaRecorder!!.setMaxDuration(15 * 1000)
        mMediaRecorder!!.setPreviewDisplay(Surface(surfaceTexture))

        mMediaRecorder!!.setOutputFile(saveRecorderFile!!.absolutePath)

        mMediaRecorder!!.prepare()
        // On a recorder error the recorder is reset and the normal stop path runs, which also
        // judges the length and resets the UI.
        mMediaRecorder!!.setOnErrorListener { mr, what, extra ->
            mr.reset()
            stopRecorder()
        }
    }

    /**
     * Switches the UI to progress mode, deletes the previous output file and starts recording on
     * the active back-end, checked in the order camera, wt, tx. Any exception goes to
     * stopRecorder, which acts because isRecorder is already true. The counter is posted only
     * after the start call returns.
     */
    internal fun startRecorder() {
        if (!isRecorder) {
            isRecorder = true
            findViewById<ConstraintLayout>(R.id.shotActionLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.shotButton).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.shotProgressLayout).visibility = View.VISIBLE
            saveRecorderFile = File(externalCacheDir, "CameraRecorder.mp4")
            videoCoverPath = File(externalCacheDir, "videoCover.png")
            if (saveRecorderFile!!.exists()) {
                saveRecorderFile!!.delete()
            }
            count = 0
            try {
                if (mCamera != null) {
                    // The preview is stopped before configMedioRecorder unlocks the camera and
                    // hands it to MediaRecorder, which sets its own preview display.
                    mCamera!!.stopPreview()
                    configMedioRecorder()
                    mMediaRecorder!!.start()
                } else if (wtBeautySDKManager != null) {
                    wtBeautySDKManager!!.startRecordFile(saveRecorderFile!!.absolutePath)
                } else if (txBeautySDKManager != null) {
                    txBeautySDKManager!!.startRecord(saveRecorderFile!!.absolutePath, videoCoverPath!!.absolutePath)
                }
                handler.post(counter)
            } catch (e: Exception) {
                e.printStackTrace()
                stopRecorder()
            }

        }
    }

    internal fun stopRecorder() {
        if (isRecorder) {
            // The counter is removed first so it cannot call back into this method mid-stop.
            // Errors from stopping the recorder are logged and swallowed so the UI handling below
            // still runs.
            handler.removeCallbacks(counter)
            if (wtBeautySDKManager != null) {
                wtBeautySDKManager!!.stopRecordFile()
            } else if (txBeautySDKManager != null) {
                txBeautySDKManager!!.stopRecord()
                Log.d("AAAA", "stop record")
            } else {
                try {
                    mMediaRecorder!!.setOnErrorListener(null)
                    mMediaRecorder!!.setOnInfoListener(null)
                    mMediaRecorder!!.setPreviewDisplay(null)
                    mMediaRecorder!!.stop()
                    mMediaRecorder!!.reset()
                } catch (e: IllegalStateException) {
                    Log.e("ShotActivity", e.message.toString())
                } catch (e: RuntimeException) {
                    Log.e("ShotActivity", e.message.toString())
                } catch (e: Exception) {
                    Log.e("ShotActivity", e.message.toString())
                }

            }
            // While finishing, only the back-end stop matters: the UI updates are skipped, and
            // isRecorder keeps its value.
            if (isFinishing()) {
                return
            }
            if (txBeautySDKManager == null) {
                // A take under 50 ticks (5 s) is discarded: the UI returns to idle, and the plain
                // camera is released and reopened by startPreview. Example: stopping at count 47
                // gives 4 and the take is discarded; at count 50 it gives 5 and completeRecorder
                // runs.
                if (count / 10 < 5) {
                    ToastUtils.showToast(R.string.less_5_seconds)
                    findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(0f, 0)
                    findViewById<ConstraintLayout>(R.id.shotActionLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.shotClickLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.shotButton).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.shotProgressLayout).visibility = View.GONE
                    findViewById<TextView>(R.id.shotText).text = getString(R.string.shot_tips)
                    if (mCamera != null) {
                        mCamera!!.release()
                        startPreview()
                    }
                } else {
                    completeRecorder()
                }
            }

            isRecorder = false
        }
    }

    /**
     * Shows a processing spinner, switches to the review layout and stops every preview source
     * before playMedia draws into the same view. playMedia later dismisses the spinner.
     */
    private fun completeRecorder() {
        PopLoading.show(this, R.string.processing)
        findViewById<TextView>(R.id.shotText).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.shotClickLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.shotProgressLayout).visibility = View.GONE
        findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(0f, 0)
        findViewById<ConstraintLayout>(R.id.shotPreViewLayout).visibility = View.VISIBLE
        wtBeautySDKManager?.let {
            it.stopPreview()
        }
        txBeautySDKManager?.let {
            it.stopCameraPreview()
        }
        mCamera?.let {
            it.stopPreview()
            it.release()
        }
        playMedia()
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so counter runs on the
     * UI thread and may touch views.
     */
    private val handler = Handler()
    /**
     * Runs every 100 ms while recording and checks the limit before incrementing. Once count
     * reaches 150 (15 s) it calls stopRecorder instead of reposting. Progress is count / MaxLength
     * * 10, a percentage: count 75 gives 75 / 15 * 10 = 50.
     */
    private val counter = object : Runnable {
        override fun run() {
            if (count / 10 >= MaxLength) {
                stopRecorder()
            } else {
                handler.postDelayed(this, 100)
            }

            count += 1
            if (count / 10 > MaxLength) {
                count = MaxLength
            }

            findViewById<TextView>(R.id.shotText).text = "${count / 10}s"
            findViewById<CircularProgressView>(R.id.voiceProgress)
                    .setProgress(count.toFloat() / MaxLength * 10, 0)
        }
    }


    /**
     * reSizeTexture with the screen size gives an identity transform (scale 1, translate 0), which
     * undoes the playback fit before the preview returns. The player is released before
     * startPreview so the camera can draw on the surface.
     */
    private fun recordAgain() {
        findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(0f, 0)
        reSizeTexture(ScreenUtil.screenWidth, ScreenUtil.screenHeight)
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer!!.isPlaying) {
                    mMediaPlayer!!.stop()
                }
                mMediaPlayer!!.release()
                mMediaPlayer = null
            }
        } catch (e: Exception) {
        }
        startPreview()
        findViewById<ConstraintLayout>(R.id.shotPreViewLayout).visibility = View.GONE
        findViewById<TextView>(R.id.shotText).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.shotButton).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.shotClickLayout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.shotActionLayout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.shotText).text = getString(R.string.shot_tips)
    }

    /**
     * isFacing true asks for a front camera and false for a back one. It returns the first
     * matching index, or null when nothing matches or there are no cameras; the callers' !! then
     * throws a NullPointerException.
     */
    private fun selectCamera(isFacing: Boolean): Int? {
        val numberOfCameras = Camera.getNumberOfCameras()
        Log.d("ShotActivity", "selectCamera: cameraCount=$numberOfCameras")
        if (numberOfCameras == 0) {
            Log.e("ShotActivity", "selectCamera: The device does not have a camera ")
            return null
        }

        val cameraInfo = Camera.CameraInfo()
        for (i in 0 until numberOfCameras) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == if (isFacing) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i
            }
        }
        return null
    }

    private fun initCamera() {
        // backCamera starts false, so !backCamera requests the front camera on the first open.
        val cameraIndex = selectCamera(!backCamera)!!
        mCamera = Camera.open(cameraIndex)
        val parameters = mCamera!!.parameters
        mSelectSize = selectPreviewSize(parameters)
        previewWidth = mSelectSize!!.width
        previewHeight = mSelectSize!!.height
    }

    /**
     * Applies mSelectSize as both preview and picture size and rotates the display 90 degrees for
     * portrait. It must run after a camera is open and mSelectSize is set.
     */
    private fun initCameraConfig() {
        val parameters = mCamera!!.parameters
        parameters.setPreviewSize(mSelectSize!!.width, mSelectSize!!.height)
        parameters.setPictureSize(mSelectSize!!.width, mSelectSize!!.height)
        // 设置竖屏显示
        parameters.set("orientation", "portrait")
        parameters.set("rotation", 90)
        mCamera!!.parameters = parameters
        // 调整摄像头方向（竖屏）
        mCamera!!.setDisplayOrientation(90)
    }

    /**
     * Reopens the opposite camera: selectCamera(backCamera) asks for the back camera while the
     * front is in use and vice versa, then the flag flips. The old camera is released before the
     * other is opened. It uses surfaceTexture and the earlier mSelectSize, so it needs the plain
     * preview to have started.
     */
    private fun onChange() {
        if (mCamera != null) {
            mCamera!!.release()
            mCamera = null
        }
        val cameraIndex = selectCamera(backCamera)!!
        mCamera = Camera.open(cameraIndex)
        initCameraConfig()
        try {
            mCamera!!.setPreviewTexture(surfaceTexture)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        mCamera!!.startPreview()
        backCamera = !backCamera
    }

    /**
     * Camera sizes are matched against a portrait screen: each size's height is compared with the
     * screen width. The tolerance widens by 5 px per pass, from ±5 up to ±200 over 40 passes.
     * Among matches, the size whose width is closest to the screen height wins. Example: on
     * 1080x2340, 1920x1080 beats 1440x1080 because |2340-1920| = 420 < 900. If nothing lies within
     * ±200 px, optimalSize stays null and the !! below throws.
     */
    private fun selectPreviewSize(parameters: Camera.Parameters): Camera.Size? {
        val previewSizeList = parameters.supportedPreviewSizes
        if (previewSizeList.isEmpty()) {
            Log.e("ShotActivity", "selectPreviewSize: previewSizeList size is 0")
            return null
        }
        val offset = 5
        var optimalSize: Camera.Size? = null
        val screenSizeWidth = resources.displayMetrics.widthPixels
        val screenSizeHeight = resources.displayMetrics.heightPixels
        var i = 1
        while (i <= 40) {
            for (size in previewSizeList) {
                if (size.height > screenSizeWidth - offset * i && size.height < screenSizeWidth + offset * i) {

                    if (optimalSize == null) {
                        optimalSize = size
                    } else if (Math.abs(screenSizeHeight - size.width) < Math.abs(screenSizeHeight
                            - optimalSize!!.width)) {

                        optimalSize = size
                    }
                }
            }
            i += 1
        }

        Log.d("ShotActivity", "selectPreviewSize: 当前选择的尺寸 宽=" + optimalSize!!.width + "高"
                + optimalSize.height)
        return optimalSize

    }

    /**
     * Loops the recorded file on the view the preview used, if the file exists. Setup runs on a
     * new thread after a 2 s sleep. Once prepareAsync completes, playback starts, and the
     * completion listener restarts it to loop. The finally block dismisses the spinner on the UI
     * thread even when setup fails.
     */
    private fun playMedia() {
        if (saveRecorderFile!!.exists()) {
            if (txBeautySDKManager != null) {
                // For tx, a plain TextureView replaces the GL view so the player has a
                // SurfaceTexture to draw into.
                findViewById<TXCloudVideoView>(R.id.shotTXTexture).removeVideoView()
                val textureView = TextureView(this)
                findViewById<TXCloudVideoView>(R.id.shotTXTexture).addVideoView(textureView)
            }
            Thread(Runnable {
                try {
                    Thread.sleep(2000)
                    mMediaPlayer = MediaPlayer()
                    mMediaPlayer!!.setDataSource(saveRecorderFile!!.absolutePath)
                    mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    mMediaPlayer!!.setVolume(1f, 1f)
                    if (wtBeautySDKManager != null && findViewById<WTTextureView>(R.id.shotTexture).isAvailable) {
                        mMediaPlayer!!.setSurface(Surface(findViewById<WTTextureView>(R.id.shotTexture).getSurfaceTexture()))
                    } else if (txBeautySDKManager != null) {
                        mMediaPlayer!!.setSurface(Surface(findViewById<TXCloudVideoView>(R.id.shotTXTexture).getVideoView().getSurfaceTexture()))
                    } else {
                        mMediaPlayer!!.setSurface(Surface(surfaceTexture))
                    }
                    // Each reported video size re-fits the view through reSizeTexture.
                    mMediaPlayer!!.setOnVideoSizeChangedListener { mp, width, height -> reSizeTexture(width, height) }
                    mMediaPlayer!!.setOnPreparedListener { mMediaPlayer!!.start() }
                    mMediaPlayer!!.setOnCompletionListener { mMediaPlayer!!.start() }
                    mMediaPlayer!!.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                    mMediaPlayer!!.prepareAsync()

                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    runOnUiThread {
                        PopLoading.dismiss(this@ShotActivity)
                    }
                }
            }).start()

        }
    }

    /**
     * Fits content of the given size inside a screen-sized view, centered and letterboxed.
     * preScale undoes TextureView's stretch to its bounds, preTranslate centers the native-size
     * content, and postScale by the smaller screen-to-video ratio around the screen center fits it
     * without cropping. Example: a 720x1280 video on 1080x2340 gives translate (180, 530), and
     * scaling by 1.5 gives 1080x1920 with 210 px bands above and below.
     */
    internal fun reSizeTexture(mVideoWidth: Int, mVideoHeight: Int) {
        val originVideoWidth = mVideoWidth.toFloat()
        val originVideoHeight = mVideoHeight.toFloat()
        // screen-to-video ratios on each axis
        val scaleX = ScreenUtil.screenWidth.toFloat() / originVideoWidth
        val scaleY = ScreenUtil.screenHeight.toFloat() / originVideoHeight

        // calculate translate
        val translateX = ((ScreenUtil.screenWidth - mVideoWidth) / 2).toFloat()
        val translateY = ((ScreenUtil.screenHeight - mVideoHeight) / 2).toFloat()

        // step 1
        val transform = Matrix()
        transform.preTranslate(translateX, translateY)
        transform.preScale(originVideoWidth / ScreenUtil.screenWidth, originVideoHeight / ScreenUtil
                .screenHeight)
        // step 2
        if (scaleX >= scaleY) {
            transform.postScale(scaleY, scaleY, ScreenUtil
                    .screenWidth.toFloat() / 2, ScreenUtil.screenHeight.toFloat() / 2)
        } else {
            transform.postScale(scaleX, scaleX, ScreenUtil
                    .screenWidth.toFloat() / 2, ScreenUtil.screenHeight.toFloat() / 2)
        }
        // step 3

        if (txBeautySDKManager != null) {

            findViewById<TXCloudVideoView>(R.id.shotTXTexture).getVideoView().setTransform(transform)
            findViewById<TXCloudVideoView>(R.id.shotTXTexture).getVideoView().postInvalidate()
        } else {
            findViewById<WTTextureView>(R.id.shotTexture).setTransform(transform)
            findViewById<WTTextureView>(R.id.shotTexture).postInvalidate()
        }

    }

    companion object {

        /**
         * Recording limit in seconds, compared by the counter against count / 10.
         */
        const val MaxLength = 15
    }

}
