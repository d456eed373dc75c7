// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: a frame-rate meter per named stage.
package com.brivivo.wutasdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts calls per name and logs the rate once a second.
 */
public final class FPSMeter {

    private static final Map<String, long[]> METERS = new HashMap<>();

    private FPSMeter() {}

    /** Counts one frame of the named stage. */
    public static synchronized void meter(String name) {
        long now = System.currentTimeMillis();
        long[] meter = METERS.get(name);
        if (meter == null) {
            // start of the current second, frames counted in it
            meter = new long[]{now, 0};
            METERS.put(name, meter);
        }
        meter[1]++;
        if (now - meter[0] >= 1000) {
            Logger.log(name + " fps: " + (meter[1] * 1000 / (now - meter[0])));
            meter[0] = now;
            meter[1] = 0;
        }
    }
}
