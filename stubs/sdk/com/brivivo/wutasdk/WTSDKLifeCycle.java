// Stand-in for the brivivo WuTa face-beauty SDK, a vendor engine whose work is done in a native
// library (libwutasdk.so) that is not available here. Plain Java, no native code: calls return
// and keep the state they were given. This file: the SDK lifecycle that BaseSdk implements.
package com.brivivo.wutasdk;

import android.content.Context;

/**
 * Lifecycle of the SDK: start, pause, resume (starting when needed) and destroy.
 */
public interface WTSDKLifeCycle {

    void start(Context context, int[] argsArr);

    void pause();

    void resume(Context context, int[] argsArr);

    void destroy();
}
