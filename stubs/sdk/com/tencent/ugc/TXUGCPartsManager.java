package com.tencent.ugc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent UGC SDK's record parts (the SDK ships only ARM native code that can't
 * load on the JVM): the lengths, in ms, of the stretches a TXUGCRecord recorded between a start or
 * resume and a pause or stop.
 */
public class TXUGCPartsManager {
    private final List<Long> parts = new ArrayList<>();

    void addPart(long durationMs) {
        parts.add(durationMs);
    }

    public void deleteAllParts() {
        parts.clear();
    }
}
