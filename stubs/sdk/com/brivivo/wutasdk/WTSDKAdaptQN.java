// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the callbacks a GL renderer receives from the camera and its surface.
package com.brivivo.wutasdk;

/**
 * Renderer side of the SDK: camera frames come in through onPreviewFrame, the GL thread draws
 * with onDrawFrame, and the surface reports its life through the onSurface* calls.
 */
public interface WTSDKAdaptQN {

    /** Draws one frame from the camera texture and returns the texture to show. */
    int onDrawFrame(int texId, int width, int height, float[] mat);

    /** Takes one camera frame in NV21 bytes. */
    void onPreviewFrame(boolean mirror, byte[] data, int w, int h, int degree, int stride, long time);

    void onSurfaceChanged(int width, int height);

    void onSurfaceCreated();

    void onSurfaceDestroyed();
}
