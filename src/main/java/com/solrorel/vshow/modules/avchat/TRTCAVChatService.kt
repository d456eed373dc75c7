/*
 * Runs a one-to-one video call on a shared TRTC cloud instance, with an optional beauty SDK
 * manager supplying camera frames through custom capture. call() builds the room and CDN relay
 * parameters and enters the room. The listener registered in init answers a successful entry by
 * starting the local preview and the mic, and it binds remote video to the single remotePreview
 * view as streams become available. Local preview first tries custom capture, where the beauty
 * manager renders into wtTextureView and the capturer pushes frames to TRTC, and falls back to
 * TRTC's own camera capture if that throws or reports failure. Room messages travel as UTF-8
 * custom command messages, and captured raw audio goes to an optional callback.
 */
package com.solrorel.vshow.modules.avchat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brivivo.wutasdk.view.WTTextureView
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import com.solrorel.vshow.beautylibrary.WTBeautySDKManager
import com.solrorel.vshow.modules.avchat.opengl.TRTCAVChatCustomVideoCapturer
import com.solrorel.vshow.util.Log
import java.nio.charset.Charset
import org.json.JSONObject

class TRTCAVChatService(context: Context, private val wtBeautySDKManager: WTBeautySDKManager?) : IAVChatService {

    /**
     * Obtained from TRTCCloud.sharedInstance, so destroy() tears down the single shared instance
     * and this field must not be used afterwards.
     */
    internal val trtcCloud: TRTCCloud
    /**
     * Set in call() as soon as entry is requested, before onEnterRoom reports the result, and
     * cleared in hangUp(); onResume() only rebuilds the preview while it is true.
     */
    private var inRoom = false
    /**
     * Starts true in init and mirrors muteAllRemoteAudio; onRemoteUserEnterRoom applies it to each
     * arriving user, so remote audio stays silent until mute(false) is called.
     */
    private var mute = false
    /**
     * Updated only on the SDK-capture branch of switchCamera, and used to mirror the encoder when
     * there is no beauty manager.
     */
    private var frontCamera = false
    private var listener: IAVChatService.Listener? = null

    private var localPreviewLayout: FrameLayout? = null
    private var remotePreviewLayout: FrameLayout? = null
    internal val remotePreview: TXCloudVideoView
    private val localPreview: TXCloudVideoView
    /**
     * 0 means no remote user is bound to remotePreview. User ids are ints here but strings in
     * TRTC, which is why they are converted with toString before each call.
     */
    private var previewRemoteUserId: Int = 0
    private val fps: Int
    /**
     * Chosen once in init from the screen width and passed to the beauty manager's startPreview
     * together with fps.
     */
    private val previewWidth: Int
    private val previewHeight: Int
    /**
     * Stays null until call() fills it; startPublishCDNStream checks for null before relaying.
     */
    private var publishCDNParam: TRTCCloudDef.TRTCPublishCDNParam? = null

    private var roomMsgReceiver: ((roomMsgId: Int, msg: String) -> Unit)? = null
    /**
     * Used to decode incoming command messages; sendRoomMsg encodes with the same charset, so text
     * round-trips between peers.
     */
    internal val roomMsgCharset: Charset = Charset.forName("UTF-8")

    private var audioFrameListener: ((bytes: ByteArray, sampleRate: Int, channel: Int) -> Unit)? = null

    /**
     * customVideoCapture in frontcam _preview mode_ if it is faild, rollback to [trtcCloud] preview mode
     */
    private var customVideoCapturer: TRTCAVChatCustomVideoCapturer? = null

    /**
     * customVideoCapture in frontcam _stream mode_
     */
    private var customVideoCapture: Boolean = false

    /**
     * Created only when a beauty manager is given. When present, it takes the local layout in
     * place of localPreview, and startDefaultLocalPreview hides it when falling back.
     */
    private var wtTextureView: WTTextureView? = null

    /**
     * Rebuilds local capture only while in a room and only when the beauty manager reports an
     * error. Stopping first also stops the CDN relay and the GL thread before capture restarts.
     */
    override fun onResume() {
        if (inRoom) {
            if (wtBeautySDKManager?.checkError() == true) {
                stopLocalPreview()
                startLocalPreview()
            }
        }
    }

    override fun onPause() {}

    /**
     * The listener is detached before the fields it reads are cleared, so no callback runs against
     * the cleared state.
     */
    override fun destroy() {
        trtcCloud.setListener(null)
        localPreviewLayout = null
        remotePreviewLayout = null
        listener = null
        previewRemoteUserId = 0
        TRTCCloud.destroySharedInstance()
    }

    /**
     * Encoder settings change only when remote is true, while the QoS preference is applied in
     * every case. For example, hdMode=true gives resolution 112, bitrate 4800, no adaptive
     * resolution and the CLEAR preference; hdMode=false gives 108, 1200, adaptive resolution and
     * SMOOTH. Both use portrait mode at the fixed fps of 15.
     */
    override fun setHDMode(remote: Boolean, hdMode: Boolean) {
        if (remote) {
            val videoParam = TRTCCloudDef.TRTCVideoEncParam()
            if (hdMode) {
                videoParam.videoResolution = 112
                videoParam.videoBitrate = 4800
                videoParam.enableAdjustRes = false
            } else {
                videoParam.videoResolution = 108
                videoParam.videoBitrate = 1200
                videoParam.enableAdjustRes = true
            }
            videoParam.videoFps = fps
            videoParam.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT
            trtcCloud.setVideoEncoderParam(videoParam)
        }

        val qosParam = TRTCCloudDef.TRTCNetworkQosParam()
        //HD mode set to PrioritizeResolution low latency set to PrioritizeAdaptation
        qosParam.preference = if (hdMode)
            TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_CLEAR
        else TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_SMOOTH

        trtcCloud.setNetworkQosParam(qosParam)
    }

    override fun setAudioFrameListener(listener: ((bytes: ByteArray, sampleRate: Int, channel: Int) -> Unit)?) {
        audioFrameListener = listener
    }

    /**
     * Sent as reliable and ordered; the peer's onRecvCustomCmdMsg receives msgId as cmdID and
     * decodes the bytes back with UTF-8.
     */
    override fun sendRoomMsg(msgId: Int, msg: String) {
        trtcCloud.sendCustomCmdMsg(msgId, msg.toByteArray(Charset.forName("UTF-8")), true, true)
    }

    override fun setRoomMsgReceiver(receiver: ((roomMsgId: Int, msg: String) -> Unit)?) {
        roomMsgReceiver = receiver
    }

    /**
     * params are positional, and fewer than four elements throws. The relay URL is prefix +
     * streamId + suffix; for example, ("sig", "s1", "pre/", "?q") gives the URL "pre/s1?q" and the
     * stream id "s1". The user always joins as anchor, so it publishes its own audio and video.
     */
    override fun call(roomId: Int, userId: Int, vararg params: Any?) {
        // sign,streamId,streamUrlPrefix,streamUrlParams
        publishCDNParam = TRTCCloudDef.TRTCPublishCDNParam()
        publishCDNParam!!.appId = APP_ID
        publishCDNParam!!.bizId = BIZ_ID
        publishCDNParam!!.url = params[2].toString() + params[1].toString() + params[3].toString()
        val trtcCloudParams = TRTCCloudDef.TRTCParams()
        trtcCloudParams.sdkAppId = SDK_APP_ID // sdkAppId
        trtcCloudParams.roomId = roomId    // roomId
        trtcCloudParams.userId = userId.toString()
        trtcCloudParams.role = TRTCCloudDef.TRTCRoleAnchor  // 角色，主播
        trtcCloudParams.userSig = params[0].toString()
        trtcCloudParams.streamId = params[1].toString()
        trtcCloud.setSystemVolumeType(TRTCCloudDef.TRTCSystemVolumeTypeVOIP) //启用通话音量调节模式
        trtcCloud.enterRoom(trtcCloudParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
        inRoom = true
    }

    /**
     * Remote and local previews are stopped before exitRoom. stopLocalPreview also stops the CDN
     * relay. The volume type is switched back to media after leaving.
     */
    override fun hangUp() {
        inRoom = false
        mute = true
        mute(true)
        stopRemotePreview(previewRemoteUserId)
        stopLocalPreview()
        trtcCloud.exitRoom()
        Log.d(LOG_TAG, "退出房间(挂断)")
        trtcCloud.setSystemVolumeType(TRTCCloudDef.TRTCSystemVolumeTypeMedia) //退出通话音量调节模式
    }

    /**
     * Each view is detached from any previous parent before it is added, because an Android view
     * can have only one parent. wtTextureView takes the local layout when it exists; otherwise
     * localPreview does.
     */
    override fun setPreviewLayouts(localPreviewLayout: FrameLayout, remotePreviewLayout: FrameLayout) {
        this.localPreviewLayout = localPreviewLayout
        wtTextureView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            localPreviewLayout.addView(it)
        } ?: run {
            (localPreview.parent as? FrameLayout)?.removeView(localPreview)
            localPreviewLayout.addView(localPreview)
        }

        this.remotePreviewLayout = remotePreviewLayout
        (remotePreview.parent as? FrameLayout)?.removeView(remotePreview)
        remotePreviewLayout.addView(remotePreview)
    }

    /**
     * With custom capture, the beauty manager owns the camera, so frontCamera is left unchanged on
     * that branch.
     */
    override fun switchCamera() {
        if (customVideoCapture) {
            wtBeautySDKManager!!.switchCamera()
        } else {
            frontCamera = !frontCamera
            trtcCloud.switchCamera()
            if (wtBeautySDKManager == null) {
                // mirror the encoded picture according to the camera facing
                trtcCloud.setVideoEncoderMirror(frontCamera)
            }
        }
        Log.d(LOG_TAG, "切换相机成功")
    }

    /**
     * Because remotePreview is shared, the previously bound user's view is stopped first. For
     * example, if 7 is bound and start(9) is called, view "7" is stopped and view "9" is started.
     * previewRemoteUserId is recorded even when no layout is set, and onUserVideoAvailable later
     * binds only that user.
     */
    override fun startRemotePreview(userId: Int) {
        if (userId == 0) {
            Log.d(LOG_TAG, "开始远端视频预览失败，远端用户不存在")
            return
        }
        if (remotePreviewLayout == null) {
            Log.d(LOG_TAG, "开始远端视频预览失败，因为预览View为null")
        }
        if (previewRemoteUserId != userId && remotePreviewLayout != null) {
            if (previewRemoteUserId != 0) {
                trtcCloud.stopRemoteView(previewRemoteUserId.toString())
            }
            //the param mean fill the view
            trtcCloud.setRemoteViewFillMode(userId.toString(), TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL)
            trtcCloud.startRemoteView(userId.toString(), remotePreview)
        }
        previewRemoteUserId = userId
        Log.d(LOG_TAG, "开始远端视频预览")
    }


    /**
     * The binding is cleared only when userId is the one currently bound; other ids just have
     * their view stopped.
     */
    override fun stopRemotePreview(userId: Int) {
        if (userId == 0) {
            Log.d(LOG_TAG, "停止远端视频预览失败，远端用户不存在")
            return
        }
        trtcCloud.stopRemoteView(userId.toString())
        if (userId == previewRemoteUserId) {
            previewRemoteUserId = 0
        }
        Log.d(LOG_TAG, "停止远端视频预览")
    }

    override fun startLocalPreview() {
        startCustomVideoCapturePreview()
    }

    /**
     * The relay is stopped first, then TRTC's own preview. Then, if custom capture is active, the
     * GL thread that sends frames is stopped before the beauty preview ends and custom capture is
     * disabled. customVideoCapture stays true until startDefaultLocalPreview resets it.
     */
    override fun stopLocalPreview() {
        stopPublishCDNStream()
        trtcCloud.stopLocalPreview()
        Log.d(LOG_TAG, "停止本地视频预览")

        if (customVideoCapture) {
            customVideoCapturer!!.stopGLThread()
            wtBeautySDKManager!!.stopPreview()
            trtcCloud.enableCustomVideoCapture(false)
            Log.d(LOG_TAG, "停止自定义视频采集")
        }
    }


    override fun startPublishCDNStream() {
        if (publishCDNParam != null) {
            trtcCloud.startPublishCDNStream(publishCDNParam)
            Log.d(LOG_TAG, "开始CDN旁路转推，转推地址:" + publishCDNParam!!.url)
        } else {
            Log.d(LOG_TAG, "未开始CDN旁路转推，因为没有设置转推地址")
        }
    }

    /**
     * TRTC carries only the audio and video; gift effects are drawn by the call screen's overlay.
     */
    override fun onGiftMsg(msg: JSONObject) {
    }

    override fun stopPublishCDNStream() {
        trtcCloud.stopPublishCDNStream()
        Log.d(LOG_TAG, "停止CDN旁路转推")
    }

    /**
     * Affects playback of remote users only; the local microphone is controlled by micOff.
     */
    override fun mute(mute: Boolean) {
        trtcCloud.muteAllRemoteAudio(mute)
        this.mute = mute
        Log.d(LOG_TAG, if (mute) "已静音" else "已解除静音")
    }

    override fun micOff(off: Boolean) {
        if (off) {
            trtcCloud.stopLocalAudio()
            Log.d(LOG_TAG, "停止本地音频预览")
        } else {
            trtcCloud.startLocalAudio()
            Log.d(LOG_TAG, "开始本地音频预览")
        }
    }

    override fun setListener(listener: IAVChatService.Listener) {
        this.listener = listener
    }

    companion object {
        const val LOG_TAG = "TRTCSpeedDatingService"
        const val SDK_APP_ID = 1400348345
        const val APP_ID = 1252689214
        const val BIZ_ID = 5496
    }

    /**
     * Sets up the views, picks the capture size and registers the room and audio listeners. The
     * capturer and texture view are built only when a beauty manager exists.
     */
    init {
        trtcCloud = TRTCCloud.sharedInstance(context)
        localPreview = TXCloudVideoView(context)
        remotePreview = TXCloudVideoView(context)
        fps = 15
        mute = true
        frontCamera = true

        val metrics = context.resources.displayMetrics
        // For example, a width of 720 px gives 640x360, while 1080 px or wider gives 1280x720.
        if (metrics.widthPixels < 1080) {
            //360P
            previewWidth = 640
            previewHeight = 360
        } else {
            //720P
            previewWidth = 1280
            previewHeight = 720
        }

        localPreview.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        remotePreview.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        trtcCloud.setListener(object : TRTCCloudListener() {
            // A positive result is the entry time in ms; any other value is an error code and
            // triggers onCallFailed. Preview starts only if layouts were set, and it uses the
            // custom path only when a capturer exists. The mic is turned on whether or not a
            // layout is set.
            override fun onEnterRoom(result: Long) {
                if (result > 0) {
                    Log.d(LOG_TAG, "进房成功(拨号/接通成功)，耗时: " + result + "ms")
                    if (localPreviewLayout != null) {
                        Log.d(LOG_TAG, "开始本地视频预览")
                        if (customVideoCapturer != null) {
                            startLocalPreview()
                        } else {
                            startDefaultLocalPreview()
                        }
                    } else {
                        Log.d(LOG_TAG, "未开始本地视频预览，因为预览View为null")
                    }
                    micOff(false)//默认允许开启mic
                } else {
                    Log.d(LOG_TAG, "进房失败(拨号/接通失败)，错误码: $result")
                    listener?.onCallFailed()
                }
            }

            // A null userId is the local stream. Local success is reported here only for SDK
            // capture, since custom capture reports it from the capturer's first frame. Callbacks
            // are posted to the layout's UI thread and are skipped if no layout is set.
            override fun onFirstVideoFrame(userId: String?, streamType: Int, width: Int, height: Int) {
                if (userId == null) {
                    if (!customVideoCapture) {
                        Log.d(LOG_TAG, "本地预览首帧视频画面到达(未开启自定义视频采集)，表示已接通并且预览正常，可以回调。streamType:" + streamType
                                + ", width:" + width + ", height:" + height)
                        localPreviewLayout?.post { listener?.onLocalPreviewSuccess() }
                    }
                } else {
                    Log.d(LOG_TAG, "远端预览首帧视频画面到达，表示已接通并且预览正常，可以回调。streamType:" + streamType
                            + ", width:" + width + ", height:" + height)
                    localPreviewLayout?.post { listener?.onRemotePreviewSuccess() }
                }
            }

            override fun onRemoteUserEnterRoom(userId: String) {
                Log.d(LOG_TAG, "用户" + userId + "已进房,正准备接通, mute:" + mute)
                trtcCloud.muteRemoteAudio(userId, mute)
            }

            //远端视频有无回调，决定是否显示黑屏
            override fun onUserVideoAvailable(userId: String, available: Boolean) {
                Log.d(LOG_TAG, "远端用户" + userId + "视频流可用状态改变: " + available)
                if (remotePreviewLayout != null) {
                    if ((previewRemoteUserId == 0 || previewRemoteUserId.toString() == userId) && available) {
                        //the param means fill the view
                        trtcCloud.setRemoteViewFillMode(userId, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL)
                        trtcCloud.startRemoteView(userId, remotePreview)
                    } else {
                        trtcCloud.stopRemoteView(userId)
                    }
                }
            }

            // userId and seq are ignored; only the command id and the decoded text reach the
            // receiver.
            override fun onRecvCustomCmdMsg(userId: String?, cmdID: Int, seq: Int, message: ByteArray) {
                roomMsgReceiver?.let {
                    it(cmdID, String(message, roomMsgCharset))
                }
            }
        })

        if (wtBeautySDKManager == null) {
            // mirror the encoded picture according to the camera facing
            trtcCloud.setVideoEncoderMirror(frontCamera)
        }

        trtcCloud.setAudioFrameListener(object : TRTCCloudListener.TRTCAudioFrameListener {
            // Null frames are dropped. Only captured raw frames are forwarded; the other three
            // callbacks do nothing.
            override fun onCapturedRawAudioFrame(frame: TRTCCloudDef.TRTCAudioFrame?) {
                audioFrameListener?.let {
                    if (frame == null) return@let
                    it(frame.data, frame.sampleRate, frame.channel)
                }
            }

            override fun onLocalProcessedAudioFrame(frame: TRTCCloudDef.TRTCAudioFrame?) {}

            override fun onRemoteUserAudioFrame(frame: TRTCCloudDef.TRTCAudioFrame?, userId: String?) {}

            override fun onMixedPlayAudioFrame(frame: TRTCCloudDef.TRTCAudioFrame) {}
        })

        wtBeautySDKManager?.let {
            customVideoCapturer = TRTCAVChatCustomVideoCapturer(it, object : TRTCAVChatCustomVideoCapturer.OnFrameChangedListener {
                // Every frame is pushed to TRTC as custom video, and the first one also fires
                // onLocalPreviewSuccess on the UI thread.
                override fun onFrameChanged(firstFrame: Boolean, frame: TRTCCloudDef.TRTCVideoFrame?) {
                    trtcCloud.sendCustomVideoData(frame)
                    if (firstFrame) {
                        Log.d(LOG_TAG, "本地预览首帧视频画面到达(自定义视频采集)，表示已接通并且预览正常，可以回调。")
                        localPreviewLayout?.post { listener?.onLocalPreviewSuccess() }
                    }
                }
            })

            wtTextureView = WTTextureView(context)
            wtTextureView!!.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Custom capture is enabled and the texture view shown before the beauty preview starts. Its
     * callback starts the GL thread on success; on failure it stops the GL thread and posts the
     * fallback onto the view's thread. customVideoCapture is set right after startPreview returns,
     * before the callback runs. Any throw, including a missing manager, falls back synchronously.
     */
    private fun startCustomVideoCapturePreview() {
        Log.d(LOG_TAG, "开始自定义视频采集")
        try {
            trtcCloud.enableCustomVideoCapture(true)
            wtTextureView!!.visibility = View.VISIBLE
            wtBeautySDKManager!!.startPreview(wtTextureView!!, true, previewWidth,
                    previewHeight, fps) { success ->
                if (success) {
                    customVideoCapturer!!.startGLThread()
                } else {
                    Log.d(LOG_TAG, "自定义视频采集失败")
                    try {
                        customVideoCapturer!!.stopGLThread()
                    } catch (ignore: Exception) {
                    }

                    wtTextureView!!.post { this.startDefaultLocalPreview() }
                }
            }
            customVideoCapture = true
        } catch (t: Throwable) {
            Log.d(LOG_TAG, "自定义视频采集失败")
            try {
                customVideoCapturer?.stopGLThread()
            } catch (ignore: Exception) {
            }

            startDefaultLocalPreview()
        }

    }

    /**
     * Resets the custom-capture flag and disables it in TRTC. localPreview is inserted at index 0,
     * below the other children of the local layout, unless it is already there. Preview starts
     * with the front camera, and the texture view is hidden.
     */
    internal fun startDefaultLocalPreview() {
        Log.d(LOG_TAG, "开始SDK自带视频采集")
        customVideoCapture = false
        trtcCloud.enableCustomVideoCapture(false)
        trtcCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL)
        localPreviewLayout?.let {
            if (localPreview.parent != it) {
                (localPreview.parent as? ViewGroup)?.removeView(localPreview)
                it.addView(localPreview, 0)
            }
        }
        trtcCloud.startLocalPreview(true, localPreview)
        wtTextureView?.visibility = View.GONE
    }

}
