package com.tencent.rtmp;

/**
 * Stand-in for the Tencent LiteAV SDK's constants (the SDK ships only ARM native code that can't
 * load on the JVM): the player events the app reacts to.
 */
public class TXLiveConstants {
    /** The first picture of the stream arrived: playing has begun. */
    public static final int PLAY_EVT_RCV_FIRST_I_FRAME = 2003;
    /** The stream ended. */
    public static final int PLAY_EVT_PLAY_END = 2006;
    /** The stream could not be read (or the connection was lost). */
    public static final int PLAY_ERR_NET_DISCONNECT = -2301;
}
