// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the SDK's camera session, paused and resumed with the SDK.
package com.brivivo.wutasdk.camera;

import android.content.Context;

/**
 * The camera session of the SDK: paused with the SDK and resumed with its new context.
 */
public final class CameraSession {

    public static final CameraSession INSTANCE = new CameraSession();

    private boolean paused = false;

    private CameraSession() {}

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume(Context context) {
        paused = false;
    }
}
