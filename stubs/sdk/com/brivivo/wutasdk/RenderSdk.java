// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the base of the SDK's renderers.
package com.brivivo.wutasdk;

/**
 * Base of the renderers: holds the helper they attach to the engine.
 */
abstract class RenderSdk {

    final SdkHelper helper = SdkHelper.INSTANCE;
}
