// Stand-in for the brivivo WuTa face-beauty SDK, a vendor engine whose work is done in a native
// library (libwutasdk.so) that is not available here. Plain Java: the lifecycle is BaseSdk's own
// (which still copies and loads that library on start, and so fails on start where it is
// missing); the settings are kept as given, and a preview takes the camera's frames and reports
// each one as rendered, without any beauty processing.
package com.brivivo.wutasdk;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import com.brivivo.wutasdk.face.FaceBeauty;
import com.brivivo.wutasdk.util.Size;
import com.brivivo.wutasdk.view.WTDisplayView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK entry point: one instance, {@link #sdk}.
 */
public final class WTSDK extends BaseSdk {

    public static final WTSDK sdk = new WTSDK();

    private boolean running = false;
    private int renderFps = 0;
    private WTDisplayView displayView;
    private final Map<Surface, Size> encodeSurfaces = new LinkedHashMap<>();

    private String imageStyle;
    private int imageStyleAlpha = 0;
    private boolean imageStyleEnabled = false;
    private String stickerConfig;
    private String stickerPath;
    private boolean stickerEnabled = false;

    private Camera camera;
    private int cameraId = -1;
    private RenderCallback renderCallback;

    private WTSDK() {}

    @Override
    void onStarted() {
        running = true;
    }

    @Override
    void onDestroy() {
        destroyPreview();
        running = false;
    }

    /**
     * Starts previewing the camera; each frame it delivers is rendered and reported to the
     * callback. Throws when the SDK is not started.
     */
    public synchronized void startPreview(Camera camera, int cameraId, final RenderCallback callback) {
        if (!running) {
            throw new IllegalStateException("WTSDK is not started");
        }
        destroyPreview();
        this.camera = camera;
        this.cameraId = cameraId;
        this.renderCallback = callback;
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                RenderCallback current;
                synchronized (WTSDK.this) {
                    current = WTSDK.this.camera == cam ? renderCallback : null;
                }
                if (current != null) {
                    current.onSurfaceRenderFinished();
                    cam.addCallbackBuffer(data);
                }
            }
        });
        camera.startPreview();
    }

    /**
     * Stops taking frames from the camera of the current preview, if any. The camera itself
     * belongs to the caller, which may already have released it.
     */
    public synchronized void destroyPreview() {
        if (camera != null) {
            try {
                camera.setPreviewCallbackWithBuffer(null);
            } catch (RuntimeException ignored) {
                // already released by its owner
            }
        }
        camera = null;
        cameraId = -1;
        renderCallback = null;
    }

    /** Adds a surface (e.g. an encoder's) that every rendered frame is also drawn into. */
    public synchronized void registerEncodeSurface(Surface surface, int width, int height) {
        encodeSurfaces.put(surface, new Size(width, height));
    }

    public synchronized void unregisterEncodeSurface(Surface surface) {
        encodeSurfaces.remove(surface);
    }

    public synchronized void setRenderFPS(int fps) {
        renderFps = fps;
    }

    /** The view the preview is shown in. */
    public synchronized void updateDisplayView(WTDisplayView view) {
        displayView = view;
    }

    /** Fills in the engine's default value of every face adjustment: 0, no change. */
    public void getFaceArgDefaultValues(Map<FaceType, Integer> values) {
        for (FaceType type : FaceType.values()) {
            values.put(type, 0);
        }
    }

    public void setFaceArg(FaceType type, int value) {
        FaceBeauty.setLevel(type, value);
    }

    /** Sets the filter (image style) read from the given path. */
    public synchronized void setImageStyle(String path) {
        imageStyle = path;
    }

    public synchronized void setImageStyleEnable(boolean enable) {
        imageStyleEnabled = enable;
    }

    public synchronized void setImageStyleAlpha(int alpha) {
        imageStyleAlpha = alpha;
    }

    /** Sets the sticker described by its config JSON, with its files under path. */
    public synchronized void setSticker(String config, String path) {
        stickerConfig = config;
        stickerPath = path;
    }

    public synchronized void setStickerEnable(boolean enable) {
        stickerEnabled = enable;
    }
}
