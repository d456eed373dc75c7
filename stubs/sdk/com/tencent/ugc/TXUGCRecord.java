package com.tencent.ugc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Tencent UGC SDK's camera recorder (the SDK ships only ARM native code that
 * can't load on the JVM, and the camera is a device). It captures no picture or sound: it keeps
 * its preview view, camera side and record state, counts the recorded stretches, and on
 * stopRecord writes the video file it was given — with no frames in it — and reports the result
 * to its listener on the main thread.
 */
public class TXUGCRecord {
    private static TXUGCRecord instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private final TXUGCPartsManager partsManager = new TXUGCPartsManager();
    private TXRecordCommon.ITXVideoRecordListener listener;

    private TXCloudVideoView previewView;
    private TXRecordCommon.TXUGCSimpleConfig previewConfig;
    private boolean frontCamera = true;

    private String videoPath;
    private String coverPath;
    private boolean recording;
    private boolean paused;
    /** When the stretch being recorded began. */
    private long partStart;

    public static synchronized TXUGCRecord getInstance(Context context) {
        if (instance == null) {
            instance = new TXUGCRecord();
        }
        return instance;
    }

    public TXBeautyManager getBeautyManager() {
        return beautyManager;
    }

    public TXUGCPartsManager getPartsManager() {
        return partsManager;
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        this.listener = listener;
    }

    /** Shows the camera in view. Returns 0. */
    public int startCameraSimplePreview(TXRecordCommon.TXUGCSimpleConfig config, TXCloudVideoView view) {
        previewConfig = config;
        previewView = view;
        return 0;
    }

    public void stopCameraPreview() {
        previewView = null;
    }

    public void switchCamera(boolean front) {
        frontCamera = front;
    }

    /**
     * Starts recording into videoPath; coverPath is where its cover picture goes, and as no
     * picture is captured none is made. Returns 0, or -1 when already recording, the preview isn't
     * running or videoPath is empty.
     */
    public int startRecord(String videoPath, String coverPath) {
        if (recording || previewView == null || videoPath == null || videoPath.isEmpty()) {
            return -1;
        }
        this.videoPath = videoPath;
        this.coverPath = coverPath;
        recording = true;
        paused = false;
        partStart = SystemClock.elapsedRealtime();
        return 0;
    }

    /** Ends the current stretch; stopRecord still finishes the video. */
    public void pauseRecord() {
        if (recording && !paused) {
            partsManager.addPart(SystemClock.elapsedRealtime() - partStart);
            paused = true;
        }
    }

    /**
     * Finishes the video: writes the file and reports onRecordComplete, retCode 0 when written and
     * -1 when the file can't be made. Returns -1 when not recording, else 0.
     */
    public int stopRecord() {
        if (!recording) {
            return -1;
        }
        if (!paused) {
            partsManager.addPart(SystemClock.elapsedRealtime() - partStart);
        }
        recording = false;
        paused = false;
        final TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        result.retCode = writeVideo(videoPath) ? 0 : -1;
        mainHandler.post(() -> {
            if (listener != null) listener.onRecordComplete(result);
        });
        return 0;
    }

    /** No background music is ever set, so there is none to pause. */
    public boolean pauseBGM() {
        return false;
    }

    /** No background music is ever set, so there is none to stop. */
    public boolean stopBGM() {
        return false;
    }

    /** Ends the preview and any recording without a result, and forgets the listener. */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        previewView = null;
        previewConfig = null;
        recording = false;
        paused = false;
        listener = null;
    }

    private static boolean writeVideo(String path) {
        File file = new File(path);
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            if (file.length() > 0) return true;
            // an MP4 holding only its file-type box: a container with no frames
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'});
            }
            return true;
        } catch (IOException e) {
            Log.e("TXUGCRecord", "can't write " + path, e);
            return false;
        }
    }
}
