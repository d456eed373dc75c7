package com.tencent.rtmp;

/**
 * Stand-in for the Tencent LiteAV SDK's player settings (the SDK ships only ARM native code that
 * can't load on the JVM): holds the cache-time settings given to a TXLivePlayer.
 */
public class TXLivePlayConfig {
    boolean autoAdjustCacheTime = true;
    float minAutoAdjustCacheTime = 1f;
    float maxAutoAdjustCacheTime = 5f;

    public void setAutoAdjustCacheTime(boolean enable) {
        autoAdjustCacheTime = enable;
    }

    /** Seconds. */
    public void setMinAutoAdjustCacheTime(float seconds) {
        minAutoAdjustCacheTime = seconds;
    }

    /** Seconds. */
    public void setMaxAutoAdjustCacheTime(float seconds) {
        maxAutoAdjustCacheTime = seconds;
    }
}
