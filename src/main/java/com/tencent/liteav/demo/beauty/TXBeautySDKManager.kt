/*
 * Wraps a TXBeautyManager, forwarding beauty levels, filters and motion templates to it. For the
 * "shot" tag it also drives a TXUGCRecord camera recorder for preview and recording. Instances
 * come from create, which logs UGC licence info; construction builds a TXBeautyConfig tied to this
 * manager and mutes motion effects. Recorder calls go through a nullable field, so for other tags,
 * or after release, they do nothing. Starting and stopping a recording toggle the recording flag
 * and request or abandon music-stream audio focus, and a loss of focus stops the recording.
 */
package com.tencent.liteav.demo.beauty

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.util.TypedValue

import com.tencent.liteav.basic.log.TXCLog
import com.tencent.liteav.beauty.TXBeautyManager
import com.tencent.liteav.demo.beauty.utils.ResourceUtils
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.ugc.TXRecordCommon
import com.tencent.ugc.TXUGCBase
import com.tencent.ugc.TXUGCRecord

/**
 * The constructor is private; the tag selects both the config and whether a recorder is created.
 */
class TXBeautySDKManager private constructor(
    private val context: Context,
    private val beautyManager: TXBeautyManager,
    tag: String
) {
    /**
     * this is handed out while construction is still running: the fields below and the init block
     * have not run yet, so the recorder is still null at that point.
     */
    private val config = TXBeautyConfig.get(context, this@TXBeautySDKManager, tag)
    private var mTXCameraRecord: TXUGCRecord? = null
    private var mAudioManager: AudioManager? = null
    private var mOnAudioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Guards startRecord and stopRecord so each acts only once per recording.
     */
    private var recording: Boolean = false

    init {
        // Only the exact string "shot" creates a recorder; for example, "Shot" does not.
        val isShot = "shot" == tag
        beautyManager.setMotionMute(true)
        if (isShot) {
            mTXCameraRecord = TXUGCRecord.getInstance(context.applicationContext)
        }
    }

    /**
     * The dialog shares this manager's beautyManager and config, so its changes act on the same
     * engine as the setters below.
     */
    fun createConfigDialog(): TXBeautySettingsDialog {
        return TXBeautySettingsDialog(context, beautyManager, config)
    }

    fun switchCamera(front: Boolean) {
        mTXCameraRecord?.switchCamera(front)
    }

    fun startCameraSimplePreview(txCloudVideoView: TXCloudVideoView, callback: () -> Unit) {
        mTXCameraRecord?.apply {
            // Only onRecordComplete acts. With retCode >= 0 it deletes the recorded parts,
            // detaches the listener, releases the recorder and then calls callback. With a
            // negative retCode nothing happens and callback is not called.
            setVideoRecordListener(object : TXRecordCommon.ITXVideoRecordListener {
                override fun onRecordEvent(event: Int, extras: Bundle?) {}
                override fun onRecordProgress(milliSecond: Long) {}
                override fun onRecordComplete(result: TXRecordCommon.TXRecordResult) {
                    Log.d("TXBeautySDKManager", "complete record result:" + result.retCode)
                    if (result.retCode >= 0) {
                        mTXCameraRecord!!.partsManager.deleteAllParts()
                        mTXCameraRecord!!.setVideoRecordListener(null)
                        mTXCameraRecord!!.release()
                        callback()
                    }
                }
            })
            val simpleConfig = TXRecordCommon.TXUGCSimpleConfig()
            simpleConfig.videoQuality = 1
            mTXCameraRecord!!.startCameraSimplePreview(simpleConfig, txCloudVideoView)
        }
    }

    fun startRecord(videoPath: String, coverPath: String) {
        // takeIf turns a second call during a recording into a no-op. Audio focus is requested
        // after the recorder starts, and the flag is set last.
        mTXCameraRecord?.takeIf { !recording }?.apply {
            startRecord(videoPath, coverPath)
            requestAudioFocus()
            recording = true
        }
    }

    fun stopRecord() {
        // Acts only while recording. Background music and recording are paused before they are
        // stopped, then focus is released and the flag cleared.
        mTXCameraRecord?.takeIf { recording }?.apply {
            pauseBGM()
            pauseRecord()
            abandonAudioFocus()
            stopBGM()
            stopRecord()
            abandonAudioFocus()
            recording = false
        }
    }

    fun stopCameraPreview() {
        mTXCameraRecord?.stopCameraPreview()
    }

    /**
     * Stops the preview, ends any active recording and releases the recorder. It then nulls the
     * field so every later recorder call becomes a no-op, and releases audio focus last.
     */
    fun release() {
        mTXCameraRecord?.apply {
            stopCameraPreview()
            if (recording) {
                stopRecord()
            }
            release()
            mTXCameraRecord = null
            abandonAudioFocus()
        }
    }

    /**
     * This and the setters below pass values straight to beautyManager without range checks; valid
     * ranges are whatever TXBeautyManager accepts.
     */
    fun setBeautyStyle(style: Int) {
        beautyManager.setBeautyStyle(style)
    }

    /**
     * 设置美颜级别
     */
    fun setBeautyStyleLevel(beautyLevel: Int) {
        beautyManager.setBeautyLevel(beautyLevel)
    }

    /**
     * 设置美白级别
     */
    fun setWhitenessLevel(whitenessLevel: Int) {
        beautyManager.setWhitenessLevel(whitenessLevel)
    }

    /**
     * 设置红润级别
     */
    fun setRuddyLevel(ruddyLevel: Int) {
        beautyManager.setRuddyLevel(ruddyLevel)
    }

    /**
     * 设置大眼级别，即放大眼睛的程度
     */
    fun setEyeScaleLevel(eyeScaleLevel: Int) {
        beautyManager.setEyeScaleLevel(eyeScaleLevel)
    }

    /**
     * 设置瘦脸级别
     */
    fun setFaceSlimLevel(faceSlimLevel: Int) {
        beautyManager.setFaceSlimLevel(faceSlimLevel)
    }

    /**
     * 设置V脸级别
     */
    fun setFaceVLevel(faceVLevel: Int) {
        beautyManager.setFaceVLevel(faceVLevel)
    }

    /**
     * 设置下巴拉伸或收缩
     */
    fun setChinLevel(chinLevel: Int) {
        beautyManager.setChinLevel(chinLevel)
    }

    /**
     * 设置短脸级别
     */
    fun setFaceShortLevel(faceShortLevel: Int) {
        beautyManager.setFaceShortLevel(faceShortLevel)
    }

    /**
     * 设置瘦鼻级别
     */
    fun setNoseSlimLevel(noseSlimLevel: Int) {
        beautyManager.setNoseSlimLevel(noseSlimLevel)
    }

    /**
     * 设置亮眼的级别
     */
    fun setEyeLightenLevel(eyeLightenLevel: Int) {
        beautyManager.setEyeLightenLevel(eyeLightenLevel)
    }

    /**
     * 设置白牙的级别
     */
    fun setToothWhitenLevel(toothWhitenLevel: Int) {
        beautyManager.setToothWhitenLevel(toothWhitenLevel)
    }

    /**
     * 去除皱纹级别
     */
    fun setWrinkleRemoveLevel(wrinkleRemoveLevel: Int) {
        beautyManager.setWrinkleRemoveLevel(wrinkleRemoveLevel)
    }

    /**
     * 去除眼袋
     */
    fun setPounchRemoveLevel(pounchRemoveLevel: Int) {
        beautyManager.setPounchRemoveLevel(pounchRemoveLevel)
    }

    /**
     * 去除法令纹
     */
    fun setSmileLinesRemoveLevel(smileLinesRemoveLevel: Int) {
        beautyManager.setSmileLinesRemoveLevel(smileLinesRemoveLevel)
    }

    /**
     * 设置额头调整
     */
    fun setForeheadLevel(foreheadLevel: Int) {
        beautyManager.setForeheadLevel(foreheadLevel)
    }

    /**
     * 设置眼距
     */
    fun setEyeDistanceLevel(eyeDistanceLevel: Int) {
        beautyManager.setEyeDistanceLevel(eyeDistanceLevel)
    }

    /**
     * 设置眼角
     */
    fun setEyeAngleLevel(eyeAngleLevel: Int) {
        beautyManager.setEyeAngleLevel(eyeAngleLevel)
    }

    /**
     * 设置嘴型
     */
    fun setMouthShapeLevel(mouthShapeLevel: Int) {
        beautyManager.setMouthShapeLevel(mouthShapeLevel)
    }

    /**
     * 设置鼻翼
     */
    fun setNoseWingLevel(noseWingLevel: Int) {
        beautyManager.setNoseWingLevel(noseWingLevel)
    }

    /**
     * 设置人中
     */
    fun setNosePositionLevel(nosePositionLevel: Int) {
        beautyManager.setNosePositionLevel(nosePositionLevel)
    }

    /**
     * 设置嘴唇厚度
     */
    fun setLipsThicknessLevel(lipsThicknessLevel: Int) {
        beautyManager.setLipsThicknessLevel(lipsThicknessLevel)
    }

    /**
     * 设置脸型
     */
    fun setFaceBeautyLevel(faceBeautyLevel: Int) {
        beautyManager.setFaceBeautyLevel(faceBeautyLevel)
    }

    /**
     * A resId of 0 hands a null bitmap to setFilter.
     */
    fun setFilter(resId: Int) {
        beautyManager.setFilter(decodeResource(resId))
    }

    fun setMotionTmpl(path: String) {
        beautyManager.setMotionTmpl(path)
    }

    /**
     * The raw resource is opened only so that value is filled with the resource's density, then
     * closed. Setting inTargetDensity to that density stops BitmapFactory from scaling. Example: a
     * 480-dpi resource on a 320-dpi screen keeps its pixel size instead of shrinking by 320/480.
     * Resources come from ResourceUtils, not from context.
     */
    private fun decodeResource(resourceId: Int): Bitmap? {
        if (resourceId == 0) {
            return null
        }
        val value = TypedValue()
        ResourceUtils.getResources().openRawResource(resourceId, value).close()
        val opts = BitmapFactory.Options()
        opts.inTargetDensity = value.density
        return BitmapFactory.decodeResource(ResourceUtils.getResources(), resourceId, opts)
    }

    /**
     * The AudioManager and the listener are created lazily, once, and then reused, so
     * abandonAudioFocus unregisters the same listener that was registered here.
     */
    private fun requestAudioFocus() {
        if (null == mAudioManager) {
            mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
        if (null == mOnAudioFocusListener) {
            mOnAudioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                try {
                    TXCLog.i("TXBeautySDKManager", "requestAudioFocus, onAudioFocusChange focusChange = $focusChange")
                    // Any change other than AUDIOFOCUS_GAIN stops recording, including transient
                    // and can-duck losses, which reach else. stopRecord does nothing when not
                    // recording.
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> stopRecord()
                        AudioManager.AUDIOFOCUS_LOSS -> stopRecord()
                        AudioManager.AUDIOFOCUS_GAIN -> {
                        }
                        else -> stopRecord()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        try {
            // Requests lasting focus on STREAM_MUSIC. The returned result is not checked and
            // exceptions are only printed, so recording continues either way.
            mAudioManager!!.requestAudioFocus(
                mOnAudioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Does nothing if focus was never requested, because the manager is still null then.
     */
    private fun abandonAudioFocus() {
        try {
            mAudioManager?.run {
                if (null != mOnAudioFocusListener) {
                    abandonAudioFocus(mOnAudioFocusListener)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        /**
         * The only way shown to build an instance, since the constructor is private. It logs UGC
         * licence info after construction.
         */
        fun create(
            context: Context,
            beautyManager: TXBeautyManager,
            tag: String
        ): TXBeautySDKManager {
            val manager =
                TXBeautySDKManager(context, beautyManager, tag)
            Log.d(
                "TXBeautySDKManager",
                "LicenceInfo:" + TXUGCBase.getInstance().getLicenceInfo(context)
            )
            return manager
        }
    }
}
