/*
 * Overrides dispatchTouchEvent, so the activity sees each touch before its views do. A DOWN near
 * the left edge starts tracking, a mostly rightward MOVE past the touch slop turns tracking into
 * dragging, and the drag moves the first child of the decor view sideways. On release, the drag
 * distance and the sideways velocity decide whether that view slides off and the activity
 * finishes, or slides back. The fields hold the state of one gesture across calls and are reset on
 * each DOWN.
 */
package com.solrorel.vshow.widgets.swipebacklayout.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that can be closed by dragging its screen rightwards from the left edge: let go past a
 * third of the width, or with a fast fling, and it slides out and finishes; otherwise it slides
 * back. On by default. Java, so that subclasses may override dispatchTouchEvent with a nullable
 * or a non-null event, as they do.
 */
public class SwipeBackActivity extends AppCompatActivity {
    /**
     * This is the width of the strip, in dp from the left edge, where a swipe may start. With a
     * density of 3 that is 60 px.
     */
    private static final int EDGE_DP = 20;
    private static final int FLING_VELOCITY_DP = 1000;

    private boolean swipeBackEnable = true;
    private boolean tracking = false;
    private boolean dragging = false;
    private float downX = 0f;
    private float downY = 0f;
    private VelocityTracker velocityTracker;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    private View screenView() {
        View decor = getWindow().getDecorView();
        // The method returns null if the decor view is not a ViewGroup or has no children.
        return decor instanceof ViewGroup ? ((ViewGroup) decor).getChildAt(0) : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!swipeBackEnable || ev == null) return super.dispatchTouchEvent(ev);
        float density = getResources().getDisplayMetrics().density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = ev.getX() <= EDGE_DP * density;
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                // Any tracker from an earlier gesture is released. A new tracker is made only for
                // a DOWN inside the edge strip.
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = tracking ? VelocityTracker.obtain() : null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) break;
                if (velocityTracker != null) velocityTracker.addMovement(ev);
                float dx = ev.getX() - downX;
                if (!dragging) {
                    int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                    // The drag must move to the right and more sideways than up or down.
                    if (dx > slop && dx > Math.abs(ev.getY() - downY)) {
                        dragging = true;
                        // The views below lose the gesture from here on.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else if (Math.abs(ev.getY() - downY) > slop) {
                        tracking = false;
                    }
                }
                if (dragging) {
                    View view = screenView();
                    // The screen can follow the finger to the right but never past its starting
                    // place to the left.
                    if (view != null) view.setTranslationX(Math.max(dx, 0f));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release that never started a drag goes to the views unchanged.
                if (!dragging) break;
                float velocity = 0f;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // Velocity is in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocity = velocityTracker.getXVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                tracking = false;
                dragging = false;
                final View view = screenView();
                if (view == null) return true;
                // Only UP can finish the activity. For example, with a width of 1080 px and a
                // density of 3, it finishes past 360 px of drag or at a fling faster than 3000
                // px/s.
                boolean finish = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (view.getTranslationX() > view.getWidth() / 3f || velocity > FLING_VELOCITY_DP * density);
                if (finish) {
                    view.animate().translationX(view.getWidth()).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is cleared so later animations on the same view
                                    // do not call finish again.
                                    view.animate().setListener(null);
                                    finish();
                                    // The screen has already slid off, so no exit animation is
                                    // played.
                                    overridePendingTransition(0, 0);
                                }
                            }).start();
                } else {
                    // Clears any listener left from an earlier animation before sliding back.
                    view.animate().translationX(0f).setDuration(200).setListener(null).start();
                }
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
