// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the per-frame callback of a preview.
package com.brivivo.wutasdk;

/**
 * Told after each preview frame has been rendered.
 */
public interface RenderCallback {

    void onSurfaceRenderFinished();
}
