package com.tencent.ugc;

import android.os.Bundle;

/**
 * Stand-in for the Tencent UGC SDK's recorder types (the SDK ships only ARM native code that can't
 * load on the JVM): the preview settings, the recorder listener and its result.
 */
public class TXRecordCommon {
    /** Receives a TXUGCRecord's events on the main thread. */
    public interface ITXVideoRecordListener {
        void onRecordEvent(int event, Bundle param);

        void onRecordProgress(long milliSecond);

        void onRecordComplete(TXRecordResult result);
    }

    /** retCode >= 0: the video was written; < 0: it was not. */
    public static class TXRecordResult {
        public int retCode;
    }

    /** Settings of a camera preview: videoQuality 0 low, 1 medium, 2 high. */
    public static class TXUGCSimpleConfig {
        public int videoQuality = 1;
    }
}
