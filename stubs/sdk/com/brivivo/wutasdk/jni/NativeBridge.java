// Stand-in for the brivivo WuTa face-beauty SDK, whose engine is native code (libwutasdk.so)
// that is not available here. This file: the engine calls, in plain Java. They keep the engine's
// state; render passes the frame's texture through unchanged.
package com.brivivo.wutasdk.jni;

import android.content.Context;

import com.brivivo.wutasdk.RenderContext;
import com.brivivo.wutasdk.SdkHelper;

/**
 * The engine: init, pause, resume and destroy; frame upload and rendering for a preview.
 */
public final class NativeBridge {

    private static boolean initialized = false;
    private static boolean paused = false;
    private static boolean previewing = false;
    private static int nextDataId = 1;
    private static int surfaceWidth = 0;
    private static int surfaceHeight = 0;
    private static SdkHelper attached;

    private NativeBridge() {}

    public static synchronized void init(Context context, int[] args) {
        initialized = true;
        paused = false;
    }

    public static synchronized void destroy() {
        initialized = false;
        previewing = false;
        attached = null;
    }

    public static synchronized void pause() {
        paused = true;
    }

    public static synchronized void resume(Context context) {
        paused = false;
    }

    public static synchronized void startPreview() {
        previewing = true;
    }

    /** Takes one camera frame and returns the id it is rendered by. */
    public static synchronized int uploadFrame(byte[] data) {
        return nextDataId++;
    }

    /** Renders the uploaded frame over the texture and returns the texture to show. */
    public static synchronized int render(int dataId, int texture, int frameId, boolean mirror, boolean flip) {
        return texture;
    }

    public static synchronized void onSurfaceChanged(RenderContext context, Object surface, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public static synchronized void attach(SdkHelper helper) {
        attached = helper;
    }

    public static synchronized void detach(SdkHelper helper) {
        if (attached == helper) {
            attached = null;
        }
    }
}
