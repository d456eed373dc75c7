package com.tencent.trtc;

import android.opengl.EGLContext;

/**
 * Stand-in for the Tencent TRTC SDK's definitions (the SDK ships only ARM native code that can't
 * load on the JVM): the parameter classes and constants the app fills in and reads.
 */
public class TRTCCloudDef {
    /** Scene for enterRoom: a one-to-one or small-group video call. */
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;

    /** Role in TRTCParams: the user publishes audio and video. */
    public static final int TRTCRoleAnchor = 20;

    public static final int TRTCSystemVolumeTypeMedia = 1;
    public static final int TRTCSystemVolumeTypeVOIP = 2;

    public static final int TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 1;

    public static final int TRTC_VIDEO_QOS_PREFERENCE_SMOOTH = 1;
    public static final int TRTC_VIDEO_QOS_PREFERENCE_CLEAR = 2;

    /** Fill mode: the picture covers the view, cropped where the shapes differ. */
    public static final int TRTC_VIDEO_RENDER_MODE_FILL = 0;

    public static final int TRTC_VIDEO_PIXEL_FORMAT_Texture_2D = 2;
    public static final int TRTC_VIDEO_BUFFER_TYPE_TEXTURE = 3;

    /** Who enters which room, and with what signature. */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId = "";
        public String userSig = "";
        public int roomId;
        public int role = TRTCRoleAnchor;
        public String streamId = "";
    }

    public static class TRTCVideoEncParam {
        public int videoResolution;
        public int videoResolutionMode = TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        public int videoFps = 15;
        public int videoBitrate;
        public boolean enableAdjustRes;
    }

    public static class TRTCNetworkQosParam {
        public int preference = TRTC_VIDEO_QOS_PREFERENCE_CLEAR;
    }

    /** Where the room's stream is relayed to a CDN. */
    public static class TRTCPublishCDNParam {
        public int appId;
        public int bizId;
        public String url;
    }

    public static class TRTCTexture {
        public int textureId;
        public EGLContext eglContext14;
    }

    /** A frame of the app's own capture, handed to sendCustomVideoData. */
    public static class TRTCVideoFrame {
        public int pixelFormat;
        public int bufferType;
        public TRTCTexture texture;
        public int width;
        public int height;
    }

    /** A block of PCM audio. */
    public static class TRTCAudioFrame {
        public byte[] data;
        public int sampleRate;
        public int channel;
    }
}
