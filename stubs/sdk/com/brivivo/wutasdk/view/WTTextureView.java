// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the SDK's preview view, a plain TextureView.
package com.brivivo.wutasdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView the SDK shows the preview in.
 */
public class WTTextureView extends TextureView implements WTDisplayView {

    public WTTextureView(Context context) {
        super(context);
    }

    public WTTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
