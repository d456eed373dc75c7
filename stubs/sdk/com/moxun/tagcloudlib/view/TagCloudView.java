/*
 * Stand-in for TagCloudView (com.moxun.tagcloudlib), which is not served: a ball of views that
 * turns by itself.
 */
package com.moxun.tagcloudlib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Spreads the adapter's views evenly over a sphere and turns it about a tilted axis, each view
 * drawn nearer, larger and brighter the closer it is to the front (the adapter's
 * onThemeColorChanged gets its depth as alpha). The ball turns while it is attached and visible.
 */
public class TagCloudView extends ViewGroup {
    private static final double TILT = Math.toRadians(30);
    private static final long FRAME_MS = 16;

    private TagsAdapter adapter;
    private double[][] points = new double[0][];
    private int[] themeColors = new int[0];
    /** Degrees a frame. */
    private float scrollSpeed = 0.5f;
    private double angle;
    private boolean scrolling;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
            angle += Math.toRadians(scrollSpeed);
            place();
            scroll();
        }
    };

    public TagCloudView(Context context) {
        super(context);
    }

    public TagCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagCloudView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(TagsAdapter adapter) {
        this.adapter = adapter;
        adapter.setOnDataSetChanged(this::reload);
        reload();
    }

    /**
     * How fast the ball turns; 0 stops it.
     */
    public void setScrollSpeed(float scrollSpeed) {
        this.scrollSpeed = scrollSpeed;
        scroll();
    }

    /**
     * Sets the ball turning again if it has stopped.
     */
    public void forceScroll() {
        scroll();
    }

    private void reload() {
        for (int i = 0; i < getChildCount(); i++) {
            adapter.onViewDetached(getChildAt(i));
        }
        removeAllViews();
        int count = adapter.getCount();
        points = new double[count][];
        themeColors = new int[count];
        int maxPopularity = 1;
        for (int i = 0; i < count; i++) {
            maxPopularity = Math.max(maxPopularity, adapter.getPopularity(i));
        }
        for (int i = 0; i < count; i++) {
            // Fibonacci sphere: even spacing for any count
            double phi = Math.acos(1 - 2 * (i + 0.5) / count);
            double theta = Math.PI * (1 + Math.sqrt(5)) * i;
            points[i] = new double[]{Math.cos(theta) * Math.sin(phi), Math.sin(theta) * Math.sin(phi), Math.cos(phi)};
            int shade = 255 - 128 * adapter.getPopularity(i) / maxPopularity;
            themeColors[i] = Color.rgb(255, shade, shade);
            addView(adapter.getView(getContext(), i, this));
        }
        place();
        scroll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int centerX = (r - l) / 2;
        int centerY = (b - t) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int halfWidth = child.getMeasuredWidth() / 2;
            int halfHeight = child.getMeasuredHeight() / 2;
            child.layout(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
        }
        place();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        scrolling = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        scroll();
    }

    private void scroll() {
        if (scrolling || scrollSpeed == 0 || getChildCount() == 0 || !isAttachedToWindow() || !isShown()) return;
        scrolling = true;
        postDelayed(frame, FRAME_MS);
    }

    /**
     * Moves each view to its point on the turned sphere.
     */
    private void place() {
        int childCount = Math.min(getChildCount(), points.length);
        if (childCount == 0) return;
        double radius = Math.min(getWidth(), getHeight()) / 2.0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            double[] p = points[i];
            // turn about the y axis, then tilt about the x axis
            double x = p[0] * Math.cos(angle) + p[2] * Math.sin(angle);
            double z = -p[0] * Math.sin(angle) + p[2] * Math.cos(angle);
            double y = p[1] * Math.cos(TILT) - z * Math.sin(TILT);
            z = p[1] * Math.sin(TILT) + z * Math.cos(TILT);
            float depth = (float) ((z + 1) / 2);
            float scale = 0.5f + depth / 2;
            double reach = Math.max(0, radius - Math.max(child.getWidth(), child.getHeight()) / 2.0);
            child.setTranslationX((float) (x * reach));
            child.setTranslationY((float) (y * reach));
            child.setTranslationZ(depth);
            child.setScaleX(scale);
            child.setScaleY(scale);
            adapter.onThemeColorChanged(child, themeColors[i], depth);
        }
    }
}
