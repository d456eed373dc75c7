// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the face adjustment levels. They are kept; no face is processed.
package com.brivivo.wutasdk.face;

import com.brivivo.wutasdk.FaceType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The level of each face adjustment.
 */
public final class FaceBeauty {

    private static final Map<FaceType, Integer> LEVELS = new EnumMap<>(FaceType.class);

    private FaceBeauty() {}

    public static synchronized void setLevel(FaceType type, int level) {
        LEVELS.put(type, level);
    }
}
