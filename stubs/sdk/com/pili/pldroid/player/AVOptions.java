// Stand-in for PLDroidPlayer (com.pili.pldroid.player), a video player that is not served and
// decodes in native code. This file: the player's options, kept by name.
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Player options by name: integers and strings.
 */
public class AVOptions {

    /** Timeout for opening the video, in ms. */
    public static final String KEY_PREPARE_TIMEOUT = "timeout";
    /** 1 for a live stream, 0 for a file. */
    public static final String KEY_LIVE_STREAMING = "live-streaming";
    /** 1 for hardware decoding, 0 for software. */
    public static final String KEY_MEDIACODEC = "mediacodec";
    public static final String KEY_PREFER_FORMAT = "prefer-format";
    public static final String KEY_LOG_LEVEL = "log-level";
    public static final String KEY_FAST_OPEN = "fast-open";
    /** Buffering, in ms. */
    public static final String KEY_CACHE_BUFFER_DURATION = "cache-buffer-duration";
    public static final String KEY_MAX_CACHE_BUFFER_DURATION = "max-cache-buffer-duration";

    private final Map<String, Object> values = new HashMap<>();

    public void setInteger(String key, int value) {
        values.put(key, value);
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }

    /** The integer set under the key, or the fallback. */
    public int getInteger(String key, int fallback) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : fallback;
    }
}
