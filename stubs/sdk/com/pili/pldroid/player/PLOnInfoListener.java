// Stand-in for PLDroidPlayer (com.pili.pldroid.player), a video player that is not served and
// decodes in native code. This file: the player's info listener and its codes.
package com.pili.pldroid.player;

/**
 * Hears what the player is doing, on the main thread.
 */
public interface PLOnInfoListener {

    /** The first video frame is being rendered. */
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    /** A video frame was rendered. */
    int MEDIA_INFO_VIDEO_FRAME_RENDERING = 10004;

    void onInfo(int what, int extra);
}
