/*
 * Stand-in for TagCloudView (com.moxun.tagcloudlib), which is not served: the items of a tag
 * cloud.
 */
package com.moxun.tagcloudlib.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The views of a TagCloudView and how they look at their depth in the cloud.
 */
public abstract class TagsAdapter {
    private Runnable onDataSetChanged;

    public abstract int getCount();

    public abstract View getView(Context context, int position, ViewGroup parent);

    public abstract Object getItem(int position);

    /**
     * How prominent the item is: the most popular items get the cloud's strongest theme colour.
     */
    public abstract int getPopularity(int position);

    /**
     * Called as the item moves: themeColor from its popularity, alpha from 0 at the back of the
     * cloud to 1 at the front.
     */
    public abstract void onThemeColorChanged(View view, int themeColor, float alpha);

    /**
     * The view has left the cloud and may be reused.
     */
    public void onViewDetached(View view) {
    }

    /**
     * Makes the cloud take all its views again.
     */
    public final void notifyDataSetChanged() {
        if (onDataSetChanged != null) onDataSetChanged.run();
    }

    void setOnDataSetChanged(Runnable onDataSetChanged) {
        this.onDataSetChanged = onDataSetChanged;
    }
}
