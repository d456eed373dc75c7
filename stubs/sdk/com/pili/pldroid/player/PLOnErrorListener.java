// Stand-in for PLDroidPlayer (com.pili.pldroid.player), a video player that is not served and
// decodes in native code. This file: the player's error listener and its codes.
package com.pili.pldroid.player;

/**
 * Hears the player's errors, on the main thread; returns whether the error was handled.
 */
public interface PLOnErrorListener {

    /** The video could not be opened or read. */
    int ERROR_CODE_OPEN_FAILED = -2;

    boolean onError(int errorCode);
}
