// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the SDK's shared state, refreshed on each start and resume.
package com.brivivo.wutasdk;

/**
 * Shared state of the SDK: counts the starts and resumes that refreshed it.
 */
public final class SdkState {

    public static final SdkState INSTANCE = new SdkState();

    private int refreshCount = 0;

    private SdkState() {}

    public synchronized void refresh() {
        refreshCount++;
    }
}
