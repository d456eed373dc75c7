// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: an off-screen frame buffer. No GL objects are made: it keeps its size and a
// texture id of its own.
package com.brivivo.wutasdk.common.gl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An off-screen frame buffer with one colour texture.
 */
public final class FrameBuffer {

    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(1);

    private int width;
    private int height;
    private int texture = 0;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Makes this the frame buffer drawn into. */
    public void bind() {
        if (texture == 0) {
            texture = NEXT_TEXTURE.getAndIncrement();
        }
    }

    public int getTexture() {
        return texture;
    }

    public void release() {
        texture = 0;
    }
}
