/*
 * Callback for preview zoom that deliberately does nothing when invoked.
 */
package com.solrorel.vshow.modules.avchat

internal object AVChatActivityZoomPreviewLayoutNoop: () -> Unit {

    override fun invoke() {
        // Do nothing
    }
}
