package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Stand-in for the Tencent LiteAV SDK's video view (the SDK ships only ARM native code that can't
 * load on the JVM): a FrameLayout that holds one video view, the TextureView pictures are drawn
 * into. Players, previews and remote views are handed this view; the stand-ins draw no picture.
 */
public class TXCloudVideoView extends FrameLayout {
    private TextureView videoView;

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the given view in place of the current video view, filling this view. */
    public void addVideoView(TextureView view) {
        removeVideoView();
        videoView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Takes the current video view out, if there is one. */
    public void removeVideoView() {
        if (videoView != null) {
            removeView(videoView);
            videoView = null;
        }
    }

    /** The video view added last, or null when none is held. */
    public TextureView getVideoView() {
        return videoView;
    }

    /**
     * Stops rendering into this view. The stand-ins draw no picture, so there is no last frame to
     * keep or clear.
     */
    public void stop(boolean clearLastFrame) {
    }
}
