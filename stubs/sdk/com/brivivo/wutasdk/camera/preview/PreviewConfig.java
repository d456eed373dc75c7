// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the preview parameters taken from the first camera frame.
package com.brivivo.wutasdk.camera.preview;

/**
 * Preview parameters: mirroring, frame size and rotation.
 */
public final class PreviewConfig {

    public static final PreviewConfig INSTANCE = new PreviewConfig();

    private boolean mirror;
    private int width;
    private int height;
    private int degree;

    private PreviewConfig() {}

    public synchronized void setup(boolean mirror, int width, int height, int degree) {
        this.mirror = mirror;
        this.width = width;
        this.height = height;
        this.degree = degree;
    }
}
