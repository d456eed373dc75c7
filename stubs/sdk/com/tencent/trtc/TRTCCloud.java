package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Tencent TRTC SDK (the SDK ships only ARM native code that can't load on the
 * JVM). It sends and draws nothing and no other user ever joins its rooms: it keeps the room it
 * is in, the views it shows, its camera, audio, mute and relay settings, and reports to its
 * listener on the main thread what the calls give — entering a room (or the failure when the
 * parameters lack the app id, room, user or signature) and the first local picture of a preview
 * from its own camera.
 */
public class TRTCCloud {
    /** onEnterRoom code when the room can't be entered. */
    private static final int ERR_ROOM_ENTER_FAIL = -3301;

    private static TRTCCloud sharedInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private TRTCCloudListener listener;
    private TRTCCloudListener.TRTCAudioFrameListener audioFrameListener;

    /** The room entered, null when in none. */
    private TRTCCloudDef.TRTCParams room;
    private int roomSession;
    private int systemVolumeType = TRTCCloudDef.TRTCSystemVolumeTypeMedia;
    private TRTCCloudDef.TRTCVideoEncParam videoEncParam = new TRTCCloudDef.TRTCVideoEncParam();
    private TRTCCloudDef.TRTCNetworkQosParam networkQosParam = new TRTCCloudDef.TRTCNetworkQosParam();
    private TRTCCloudDef.TRTCPublishCDNParam publishCDNParam;

    private TXCloudVideoView localView;
    private int localSession;
    private boolean frontCamera = true;
    private int localFillMode = TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL;
    private boolean encoderMirror;
    private boolean customVideoCapture;
    private boolean localAudio;

    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private final Map<String, Integer> remoteFillModes = new HashMap<>();
    private final Set<String> mutedRemoteAudio = new HashSet<>();
    private boolean allRemoteAudioMuted;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new TRTCCloud();
        }
        return sharedInstance;
    }

    /** Drops the shared instance and every callback it still owed. */
    public static synchronized void destroySharedInstance() {
        if (sharedInstance != null) {
            sharedInstance.mainHandler.removeCallbacksAndMessages(null);
            sharedInstance = null;
        }
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void setAudioFrameListener(TRTCCloudListener.TRTCAudioFrameListener listener) {
        audioFrameListener = listener;
    }

    public TXBeautyManager getBeautyManager() {
        return beautyManager;
    }

    /**
     * Enters the room of params, leaving any room it was in. onEnterRoom reports the ms taken, or
     * ERR_ROOM_ENTER_FAIL when params lack the app id, room id, user id or user signature.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        exitRoom();
        final long start = SystemClock.elapsedRealtime();
        final int current = roomSession;
        final boolean valid = params != null && params.sdkAppId != 0 && params.roomId > 0
                && !isEmpty(params.userId) && !isEmpty(params.userSig);
        if (valid) {
            room = params;
        }
        mainHandler.post(() -> {
            if (current != roomSession || listener == null) return;
            listener.onEnterRoom(valid ? Math.max(1, SystemClock.elapsedRealtime() - start) : ERR_ROOM_ENTER_FAIL);
        });
    }

    /** Leaves the room: remote views and the CDN relay end with it. */
    public void exitRoom() {
        roomSession++;
        room = null;
        remoteViews.clear();
        remoteFillModes.clear();
        mutedRemoteAudio.clear();
        publishCDNParam = null;
    }

    public void setSystemVolumeType(int type) {
        systemVolumeType = type;
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        videoEncParam = param;
    }

    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
        networkQosParam = param;
    }

    public void setVideoEncoderMirror(boolean mirror) {
        encoderMirror = mirror;
    }

    /**
     * Shows the camera in view. With the SDK's own camera (no custom capture) the first local
     * picture is reported as onFirstVideoFrame(null, ...), sized as the view.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        localView = view;
        final int current = ++localSession;
        if (customVideoCapture) return;
        mainHandler.post(() -> {
            if (current != localSession || localView == null || listener == null) return;
            listener.onFirstVideoFrame(null, 0, localView.getWidth(), localView.getHeight());
        });
    }

    public void stopLocalPreview() {
        localSession++;
        localView = null;
    }

    public void setLocalViewFillMode(int mode) {
        localFillMode = mode;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    /** With true the app sends its own frames through sendCustomVideoData instead of the camera. */
    public void enableCustomVideoCapture(boolean enable) {
        customVideoCapture = enable;
    }

    /** Takes a frame of the app's own capture; the stand-in encodes and sends nothing. */
    public void sendCustomVideoData(TRTCCloudDef.TRTCVideoFrame frame) {
    }

    /** Shows userId's picture in view, once that user sends one. */
    public void startRemoteView(String userId, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId) {
        remoteViews.remove(userId);
    }

    public void setRemoteViewFillMode(String userId, int mode) {
        remoteFillModes.put(userId, mode);
    }

    public void startLocalAudio() {
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        if (mute) {
            mutedRemoteAudio.add(userId);
        } else {
            mutedRemoteAudio.remove(userId);
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        allRemoteAudioMuted = mute;
        mutedRemoteAudio.clear();
    }

    /** Sends a message to the others in the room; false when not in a room. */
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        return room != null;
    }

    /** Relays the room's stream to param's CDN address while in the room. */
    public void startPublishCDNStream(TRTCCloudDef.TRTCPublishCDNParam param) {
        if (room != null) {
            publishCDNParam = param;
        }
    }

    public void stopPublishCDNStream() {
        publishCDNParam = null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
