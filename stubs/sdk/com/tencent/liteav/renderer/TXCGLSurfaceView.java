package com.tencent.liteav.renderer;

import android.content.Context;
import android.view.TextureView;

/**
 * Stand-in for the Tencent LiteAV SDK's GL render view (the SDK ships only ARM native code that
 * can't load on the JVM): a plain TextureView that a TXCloudVideoView can hold as its video view.
 */
public class TXCGLSurfaceView extends TextureView {
    public TXCGLSurfaceView(Context context) {
        super(context);
    }
}
