// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the queue that passes frames from the GL thread to the camera and back.
package com.brivivo.wutasdk.camera.preview;

import java.util.ArrayDeque;

/**
 * A small pool of frames: obtain takes a free one, submit queues it as ready, poll takes the
 * next ready one for rendering, and update returns rendered frames to the pool.
 */
public final class FrameQueue {

    private static final int CAPACITY = 3;

    private final ArrayDeque<PreviewFrame> free = new ArrayDeque<>();
    private final ArrayDeque<PreviewFrame> ready = new ArrayDeque<>();
    private final ArrayDeque<PreviewFrame> rendered = new ArrayDeque<>();
    private int created = 0;

    /** A free frame to fill, or null when all are in use. */
    public synchronized PreviewFrame obtain() {
        if (!free.isEmpty()) {
            return free.poll();
        }
        if (created < CAPACITY) {
            created++;
            return new PreviewFrame();
        }
        return null;
    }

    public synchronized void submit(PreviewFrame frame) {
        ready.add(frame);
    }

    /** The next ready frame, or null; it goes back to the pool on the next update. */
    public synchronized PreviewFrame poll() {
        PreviewFrame frame = ready.poll();
        if (frame != null) {
            rendered.add(frame);
        }
        return frame;
    }

    public synchronized void update() {
        while (!rendered.isEmpty()) {
            free.add(rendered.poll());
        }
    }

    public synchronized void release() {
        update();
        free.addAll(ready);
        ready.clear();
        for (PreviewFrame frame : free) {
            frame.frameBuffer.release();
        }
        free.clear();
        created = 0;
    }
}
