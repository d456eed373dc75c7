package com.tencent.rtmp;

import android.os.Bundle;

/**
 * Stand-in for the Tencent LiteAV SDK's player listener (the SDK ships only ARM native code that
 * can't load on the JVM): receives the TXLivePlayer's events on the main thread.
 */
public interface ITXLivePlayListener {
    /** event is one of TXLiveConstants.PLAY_*. */
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
