// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: a width and height pair.
package com.brivivo.wutasdk.util;

/**
 * A size in pixels.
 */
public final class Size {

    public int width;
    public int height;

    public Size() {}

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
