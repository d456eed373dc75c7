package com.tencent.trtc;

/**
 * Stand-in for the Tencent TRTC SDK's listener (the SDK ships only ARM native code that can't
 * load on the JVM): the room events the app overrides, delivered on the main thread.
 */
public abstract class TRTCCloudListener {
    /** result > 0: entered, in ms taken; result < 0: failed, an error code. */
    public void onEnterRoom(long result) {
    }

    /** userId null: the local picture; otherwise that remote user's. */
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
    }

    public void onRemoteUserEnterRoom(String userId) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }

    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
    }

    /** Receives the raw audio of the call. */
    public interface TRTCAudioFrameListener {
        void onCapturedRawAudioFrame(TRTCCloudDef.TRTCAudioFrame frame);

        void onLocalProcessedAudioFrame(TRTCCloudDef.TRTCAudioFrame frame);

        void onRemoteUserAudioFrame(TRTCCloudDef.TRTCAudioFrame frame, String userId);

        void onMixedPlayAudioFrame(TRTCCloudDef.TRTCAudioFrame frame);
    }
}
