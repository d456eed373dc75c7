// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: one preview frame in flight.
package com.brivivo.wutasdk.camera.preview;

import com.brivivo.wutasdk.common.gl.FrameBuffer;

/**
 * One frame: the id of its uploaded camera data and the frame buffer holding its texture.
 */
public final class PreviewFrame {

    public int dataId = -1;
    public final FrameBuffer frameBuffer = new FrameBuffer();
}
