// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the helper that the renderers attach to the engine.
package com.brivivo.wutasdk;

import android.content.Context;

/**
 * Holds the application context for the engine between prepare and release.
 */
public final class SdkHelper {

    public static final SdkHelper INSTANCE = new SdkHelper();

    private Context context;

    private SdkHelper() {}

    public synchronized void prepare(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void release() {
        context = null;
    }
}
