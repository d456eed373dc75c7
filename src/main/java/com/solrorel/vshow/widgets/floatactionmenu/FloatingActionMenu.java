/*
 * Shows a set of views on an arc around one anchor view, toggled by taps on that anchor. Opening
 * finds the activity's content FrameLayout, moves each sub view into it with margins that put its
 * centre on the arc, and may animate it out from the anchor's centre. Closing animates each view
 * back toward the anchor and removes it from the content when its animation ends. The open flag is
 * shared by both paths and read again in that end callback, so reopening during a close keeps the
 * views attached. The listener is told of each change as it starts.
 */
package com.solrorel.vshow.widgets.floatactionmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu that spreads its sub action views on an arc around a main action view. A tap on the main
 * view opens or closes it; the sub views are laid over the activity's content while it is open.
 */
public class FloatingActionMenu {
    private static final long ANIMATION_DURATION = 200;

    private final Context context;
    private final View mainActionView;
    private final List<View> subActionViews;
    private final int startAngle;
    private final int endAngle;
    private final int radius;
    private boolean open = false;
    private MenuStateChangeListener stateChangeListener;

    /**
     * attachTo must be called before build, because the constructor sets the anchor's click
     * listener.
     */
    private FloatingActionMenu(Builder builder) {
        this.context = builder.context;
        this.mainActionView = builder.mainActionView;
        this.subActionViews = builder.subActionViews;
        this.startAngle = builder.startAngle;
        this.endAngle = builder.endAngle;
        this.radius = builder.radius;
        mainActionView.setClickable(true);
        // Taps toggle on the open flag, and menus opened or closed by a tap are always animated.
        mainActionView.setOnClickListener(v -> {
            if (open) {
                close(true);
            } else {
                open(true);
            }
        });
    }

    public boolean isOpen() {
        return open;
    }

    public void setStateChangeListener(MenuStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    private void open(boolean animated) {
        // Without a content FrameLayout the menu stays closed and no listener is called.
        FrameLayout content = findContentView();
        if (content == null) {
            return;
        }
        // The flag is set before any view is touched, so if a cancelled close animation's end
        // callback runs below, it finds the menu open and leaves its view attached.
        open = true;
        int[] mainLocation = new int[2];
        int[] contentLocation = new int[2];
        mainActionView.getLocationOnScreen(mainLocation);
        content.getLocationOnScreen(contentLocation);
        // The anchor's centre in the content view's coordinates, from the difference of the two
        // screen positions.
        float centerX = mainLocation[0] - contentLocation[0] + mainActionView.getWidth() / 2f;
        float centerY = mainLocation[1] - contentLocation[1] + mainActionView.getHeight() / 2f;
        int count = subActionViews.size();
        for (int i = 0; i < count; i++) {
            View view = subActionViews.get(i);
            // Angles are spread evenly from start to end, both included: three views with the
            // defaults 180 and 270 get 180, 225 and 270 degrees, that is left, up-left and
            // straight up, since screen y grows downward. A single view sits at the start angle.
            double angle = Math.toRadians(count == 1 ? startAngle : startAngle + (endAngle - startAngle) * i / (double) (count - 1));
            ViewGroup.LayoutParams current = view.getLayoutParams();
            // The size comes from positive layout params, else from the current size, which is 0
            // for a view never laid out.
            int width = current != null && current.width > 0 ? current.width : view.getWidth();
            int height = current != null && current.height > 0 ? current.height : view.getHeight();
            float x = (float) (centerX + radius * Math.cos(angle));
            float y = (float) (centerY + radius * Math.sin(angle));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            // The margins put the view's centre on the arc: at 180 degrees with a radius of 300
            // its centre is 300 px left of the anchor's centre.
            params.leftMargin = Math.round(x - width / 2f);
            params.topMargin = Math.round(y - height / 2f);
            // Cancelling first stops a running close animation, and the view is taken from any
            // parent because addView needs a view without one.
            view.animate().cancel();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            content.addView(view, params);
            if (animated) {
                // An animated open starts each view at the anchor's centre with zero scale and
                // alpha; clearing the listener drops any close listener left on the view's
                // animator.
                view.setTranslationX(centerX - x);
                view.setTranslationY(centerY - y);
                view.setScaleX(0f);
                view.setScaleY(0f);
                view.setAlpha(0f);
                view.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).alpha(1f)
                        .setDuration(ANIMATION_DURATION).setListener(null).start();
            } else {
                // An unanimated open clears any transform left from an earlier animation.
                resetView(view);
            }
        }
        if (stateChangeListener != null) {
            stateChangeListener.onMenuOpened(this);
        }
    }

    /**
     * Closes the menu and takes the sub views off the screen.
     */
    public void close(boolean animated) {
        // Closing a closed menu does nothing, not even the listener call.
        if (!open) {
            return;
        }
        open = false;
        int[] mainLocation = new int[2];
        mainActionView.getLocationOnScreen(mainLocation);
        for (View view : subActionViews) {
            view.animate().cancel();
            // Views without a parent can't be animated back, so they are only reset.
            if (!animated || !(view.getParent() instanceof ViewGroup)) {
                detach(view);
                continue;
            }
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            // Distance from the sub view's screen centre to the anchor's; translationXBy adds it
            // to the current translation, so a view still moving out is pulled back from wherever
            // it is.
            float dx = mainLocation[0] + mainActionView.getWidth() / 2f - (viewLocation[0] + view.getWidth() / 2f);
            float dy = mainLocation[1] + mainActionView.getHeight() / 2f - (viewLocation[1] + view.getHeight() / 2f);
            view.animate().translationXBy(dx).translationYBy(dy).scaleX(0f).scaleY(0f).alpha(0f)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The listener is cleared so later animations of this view don't run
                            // it.
                            view.animate().setListener(null);
                            // Reopened meanwhile: the view stays.
                            if (!open) {
                                detach(view);
                            }
                        }
                    }).start();
        }
        // Called as closing starts, not after the animations end.
        if (stateChangeListener != null) {
            stateChangeListener.onMenuClosed(this);
        }
    }

    /**
     * Leaves the view detached with a normal transform, so a later open starts from a plain view.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        resetView(view);
    }

    private static void resetView(View view) {
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setAlpha(1f);
    }

    @Nullable
    private FrameLayout findContentView() {
        // Walks the ContextWrapper chain, such as theme wrappers, down to the Activity; if none is
        // found, or it has no content view, the anchor's root view is searched instead.
        Context ctx = context;
        while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        View content = null;
        if (ctx instanceof Activity) {
            content = ((Activity) ctx).findViewById(android.R.id.content);
        }
        if (content == null) {
            content = mainActionView.getRootView().findViewById(android.R.id.content);
        }
        // The content must be a FrameLayout because sub views are placed with FrameLayout margins.
        return content instanceof FrameLayout ? (FrameLayout) content : null;
    }

    public interface MenuStateChangeListener {
        void onMenuOpened(FloatingActionMenu menu);

        void onMenuClosed(FloatingActionMenu menu);
    }

    public static class Builder {
        private final Context context;
        private final List<View> subActionViews = new ArrayList<>();
        private View mainActionView;
        /**
         * The default arc runs from left of the anchor at 180 degrees to straight above it at 270.
         */
        private int startAngle = 180;
        private int endAngle = 270;
        private int radius;

        public Builder(Context context) {
            this.context = context;
            // The default radius is 100dp converted to pixels, 300 px at density 3.
            this.radius = (int) (100 * context.getResources().getDisplayMetrics().density);
        }

        public Builder addSubActionView(View view) {
            subActionViews.add(view);
            return this;
        }

        /**
         * Angle of the first sub view in degrees; 0 is right of the main view, 90 below it.
         */
        public Builder setStartAngle(int startAngle) {
            this.startAngle = startAngle;
            return this;
        }

        /**
         * Distance in pixels from the main view's centre to each sub view's centre.
         */
        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder attachTo(View mainActionView) {
            this.mainActionView = mainActionView;
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(this);
        }
    }
}
