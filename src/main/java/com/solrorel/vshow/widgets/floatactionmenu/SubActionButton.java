/*
 * Builds a white circular button, 48dp square, for use as a sub view of the arc menu; its content
 * comes through the builder and an optional label through setTextView.
 */
package com.solrorel.vshow.widgets.floatactionmenu;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * A round 48dp item of a {@link FloatingActionMenu}: its content view sits in the top 48dp, and an
 * optional label below it.
 */
public class SubActionButton extends FrameLayout {

    private SubActionButton(Context context, View contentView) {
        super(context);
        // The size is also set as the view's own layout params, which FloatingActionMenu reads as
        // the width and height to place it with; 48dp is 144 px at density 3.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xFFFFFFFF);
        setBackground(background);
        setClickable(true);
        setLayoutParams(new FrameLayout.LayoutParams(size, size));
        if (contentView != null) {
            // The content spans the full width but only the top 48dp; without content the button
            // is just the white circle.
            addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
    }

    /**
     * Adds the label, by default at the bottom centre.
     */
    public void setTextView(TextView textView, @Nullable FrameLayout.LayoutParams params) {
        // A label that already has a parent is taken from it first, since a view can't be added to
        // two parents.
        if (textView.getParent() instanceof ViewGroup) {
            ((ViewGroup) textView.getParent()).removeView(textView);
        }
        // Default params wrap the label and pin it to the bottom centre.
        addView(textView, params != null ? params
                : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public static class Builder {
        private final Context context;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public SubActionButton build() {
            return new SubActionButton(context, contentView);
        }
    }
}
