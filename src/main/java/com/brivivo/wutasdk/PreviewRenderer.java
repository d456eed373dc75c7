/*
 * Singleton that pairs camera GL frames with camera byte data. onDrawFrame draws the camera
 * texture into a FrameBuffer taken from the FrameQueue and parks it as pendingFrame.
 * onPreviewFrame takes that frame, uploads the bytes through NativeBridge and submits it.
 * renderPreview polls submitted frames for native rendering. frameLock guards pendingFrame,
 * pipeline and surfaceGeneration, and the slow GL and upload work runs outside it.
 */
package com.brivivo.wutasdk;

import android.opengl.GLES20;

import com.brivivo.wutasdk.camera.preview.FrameQueue;
import com.brivivo.wutasdk.camera.preview.PreviewConfig;
import com.brivivo.wutasdk.camera.preview.PreviewFrame;
import com.brivivo.wutasdk.common.gl.FrameBuffer;
import com.brivivo.wutasdk.common.gl.TextureDrawer;
import com.brivivo.wutasdk.face.FaceBeauty;
import com.brivivo.wutasdk.jni.NativeBridge;
import com.brivivo.wutasdk.util.FPSMeter;

final class PreviewRenderer extends RenderSdk implements WTSDKAdaptQN {

    static final PreviewRenderer INSTANCE = new PreviewRenderer();

    private final PreviewConfig config = PreviewConfig.INSTANCE;

    private PreviewRenderer() {}

    /**
     * Holds the rotation degree from the first preview frame and is passed to every render call.
     */
    private int frameId;
    /**
     * At most one frame drawn but not yet given camera data; no new frame is obtained until
     * onPreviewFrame takes it.
     */
    private PreviewFrame pendingFrame = null;
    /**
     * Bumped on surface destruction, so a frame claimed before it is never submitted to a queue
     * built after it.
     */
    private int surfaceGeneration = 0;
    private final Object frameLock = new Object();
    private FrameQueue pipeline = new FrameQueue();

    /**
     * Returned again when nothing is queued; -1 until the first render.
     */
    private int lastResult = -1;
    private TextureDrawer frameHelper = new TextureDrawer();
    /**
     * Set by the first preview frame and cleared on surface destruction; until then onDrawFrame
     * returns the input texture unchanged.
     */
    private boolean ready = false;

    private int renderPreview() {

        PreviewFrame currFrame;
        synchronized (frameLock) {
            currFrame = pipeline != null ? pipeline.poll() : null;
        }
        if (currFrame != null) {
            FPSMeter.meter("renderPreview");
            // Polling happens under the lock; the native render runs outside it.
            lastResult = NativeBridge.render(currFrame.dataId, currFrame.frameBuffer.getTexture(), frameId, false, true);
        }
        return lastResult;
    }

    @Override
    public final int onDrawFrame(int texId, int width, int height, float[] mat) {

        synchronized (frameLock) {
            if (pipeline != null) {
                pipeline.update();
            }
        }

        if (!ready) {
            return texId;
        }

        // 拉取你希望被处理的帧
        PreviewFrame theFrame = null;
        synchronized (frameLock) {
            // Obtaining only while nothing is pending makes draw and camera alternate one frame at
            // a time.
            if (pendingFrame == null && pipeline != null) {
                theFrame = pipeline.obtain();
            }
            if (theFrame != null) {
                pendingFrame = theFrame;
            }
        }

        //处理帧
        if (theFrame != null) {
            FrameBuffer theFBO = theFrame.frameBuffer;

            // 将相机图像转换为标准纹理
            theFBO.setSize(height, width);
            theFBO.bind();
            GLES20.glViewport(0, 0, height, width);
            frameHelper.setMatrix(mat);
            frameHelper.draw(texId);
            // Rebinds the default framebuffer so later drawing goes to the screen again.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            theFBO.getTexture();
        }

        // 渲染预览
        return renderPreview();
    }

    @Override
    public final void onPreviewFrame(boolean mirror, byte[] data, int w, int h, int degree, int stride, long time) {

        // 首帧时初始化预览参数
        if (!ready) {
            ready = true;
            frameId = degree;
            config.setup(mirror, w, h, degree);

            NativeBridge.startPreview();
        }

        // 将帧数据发给队列
        PreviewFrame currentFrame;
        int claimedGeneration;
        synchronized (frameLock) {
            // Camera data arriving with no drawn frame waiting is dropped.
            if (pendingFrame == null) {
                return;
            }
            // The generation is remembered so the upload can run outside the lock.
            claimedGeneration = surfaceGeneration;
            currentFrame = pendingFrame;
            pendingFrame = null;
        }
        FPSMeter.meter("CameraPreview");
        currentFrame.dataId = NativeBridge.uploadFrame(data);

        synchronized (frameLock) {
            // A surface destroyed during the upload changes the generation, and the frame is
            // discarded.
            if (pipeline != null && claimedGeneration == surfaceGeneration) {
                pipeline.submit(currentFrame);
            }
        }
    }

    @Override
    public final void onSurfaceChanged(int width, int height) {
        NativeBridge.onSurfaceChanged(RenderContext.current(), null, width, height);
    }

    @Override
    public final void onSurfaceCreated() {
        FaceBeauty.setLevel(FaceType.XIAO_LIAN, 100);
        FaceBeauty.setLevel(FaceType.DA_YAN, 100);
        FaceBeauty.setLevel(FaceType.SHOU_LIAN, 100);
        // Releases the old queue and drawer and detaches the helper before creating the new queue
        // and attaching.
        onSurfaceDestroyed();
        pipeline = new FrameQueue();
        NativeBridge.attach(helper);
    }

    @Override
    public final void onSurfaceDestroyed() {
        ready = false;
        synchronized (frameLock) {
            pendingFrame = null;
            // Invalidates any frame already claimed by onPreviewFrame.
            surfaceGeneration++;
        }
        pipeline.release();
        frameHelper.release();
        helper.release();
        NativeBridge.detach(helper);
    }
}
