// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the rendering context handed to the engine. No GL context is made here.
package com.brivivo.wutasdk;

/**
 * The rendering context the engine draws in; one per process.
 */
public final class RenderContext {

    private static final RenderContext CURRENT = new RenderContext();

    private RenderContext() {}

    /** The context of the current renderer. */
    public static RenderContext current() {
        return CURRENT;
    }
}
