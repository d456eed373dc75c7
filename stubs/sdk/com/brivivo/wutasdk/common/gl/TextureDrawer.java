// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: draws a camera texture into the bound frame buffer. No GL drawing here: it
// keeps the matrix and the last texture given.
package com.brivivo.wutasdk.common.gl;

/**
 * Draws an external (camera) texture with a transform matrix.
 */
public final class TextureDrawer {

    private final float[] matrix = new float[16];
    private int lastTexture = 0;

    public void setMatrix(float[] mat) {
        System.arraycopy(mat, 0, matrix, 0, Math.min(mat.length, matrix.length));
    }

    public void draw(int texId) {
        lastTexture = texId;
    }

    public void release() {
        lastTexture = 0;
    }
}
